package org.talrenex.attendancemanager.core;

import com.csvreader.CsvWriter;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Builds CSV reports in memory buffers, one buffer per call.
 */
public class CreateCSV {
	private DatabaseStorage database = new DatabaseStorage();

	/**
	 * Every report method replaces this field, so each call writes only to its own buffer.
	 */
	private CsvWriter csv;
	
	ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
    
    public CreateCSV()
    {        
    }
    
    public ByteArrayOutputStream createReport1(int idgroup, Date dfecha1, Date dfecha2) throws SQLException, IOException, ParseException{
        //Creo el buffer de salida
        ByteArrayOutputStream ByteArrayOutputStreamCSV = new ByteArrayOutputStream();
        //Creo el archivo CSV en el buffer de salida
        csv = new CsvWriter(ByteArrayOutputStreamCSV, ',', Charset.forName("UTF-8"));
        // With a forced qualifier every field is wrapped in double quotes, numbers included.
        csv.setTextQualifier('\"');
        csv.setForceQualifier(true);

        //Escribo la cabecera
        String [] output_headers={"surname1","surname2","name","misscount","excussedcount","delaycount","expulsioncount"};
        // Header order must match the order of each record array written below.
        csv.writeRecord(output_headers);

        //Informe1 es tipo resulset es el resultado del resultrest, consulta sql, simplemente la recorro y agrego cada fila como una linea de un array
        ResultSet result= database.studentReport1(idgroup, dfecha1, dfecha2);
        while(result.next())
        {
            //Leo el los datos para mayor claridad
            String nombre= result.getString("name");
            String apellido1= result.getString("surname1");
            String apellido2= result.getString("surname2");
            // getInt yields 0 when the column is SQL NULL, so an empty count is written as "0".
            int miss= result.getInt("misscount");
            int excused= result.getInt("excusedcount");
            int delay= result.getInt("delaycount");
            int expulsion= result.getInt("expulsioncount");
            //Serializo a string y agrego una linea
            String [] record={apellido1,apellido2,nombre,""+miss,""+excused,""+delay,""+expulsion};
            csv.writeRecord(record);
        }
        result.close();
        csv.close();
        return ByteArrayOutputStreamCSV;
    }
    public ByteArrayOutputStream createReport2(int idgroup, Date dfecha1, Date dfecha2) throws SQLException, IOException, ParseException{
        //Creo el buffer de salida
        ByteArrayOutputStream ByteArrayOutputStreamCSV = new ByteArrayOutputStream();
        //Creo el archivo CSV en el buffer de salida
        csv = new CsvWriter(ByteArrayOutputStreamCSV, ',', Charset.forName("UTF-8"));
        // Same quoting rules as createReport1.
        csv.setTextQualifier('\"');
        csv.setForceQualifier(true);

        //Escribo la cabecera
        String [] output_headers={"surname1","surname2","name","subject","misscount","excussedcount","delaycount","expulsioncount"};
        // Same layout as createReport1, with subject inserted after the name columns.
        csv.writeRecord(output_headers);

        //Informe2 es tipo resulset es el resultado del resultrest, consulta sql, simplemente la recorro y agrego cada fila como una linea de un array
        ResultSet result= database.studentReport2(idgroup, dfecha1, dfecha2);
        while(result.next())
        {
            //Leo el los datos para mayor claridad
            String nombre= result.getString("name");
            String apellido1= result.getString("surname1");
            String apellido2= result.getString("surname2");
            String materia= result.getString("subject");
            int miss= result.getInt("misscount");
            int excused= result.getInt("excusedcount");
            int delay= result.getInt("delaycount");
            int expulsion= result.getInt("expulsioncount");
            //Serializo a string y agrego una linea
            String [] record={apellido1,apellido2,nombre,materia,""+miss,""+excused,""+delay,""+expulsion};
            csv.writeRecord(record);
        }
        result.close();
        csv.close();
        return ByteArrayOutputStreamCSV;
    }
    //Informe CSV de faltas por classblock en 5 fechas consecutivas, sin consolidar
    public ByteArrayOutputStream createReport3(int idgroup, Date dfecha1) throws SQLException, IOException, ParseException{
        //Creo el buffer de salida
        ByteArrayOutputStream ByteArrayOutputStreamCSV = new ByteArrayOutputStream();
        //Creo el archivo CSV en el buffer de salida
        csv = new CsvWriter(ByteArrayOutputStreamCSV, ',', Charset.forName("UTF-8"));
        csv.setTextQualifier('\"');
        csv.setForceQualifier(true);
        

	//creamos un calendario con la fecha de hoy
	Calendar calendar = Calendar.getInstance();
	//Le ponemos fecha
	calendar.setTime(dfecha1);
	//Array de vectores donde guardo las colecciones
	Vector colecciones[]= new Vector[5];
	//array donde voy a guardar las fechas
	Date fechas[]= new Date[5];
	//colecciones es un vector donde guardo vectores con las colecciones de cada una de las 5 classblocks de cada una de las 5 fechas
	for(int k=0;k<5;k++)
	{
		// The date is stored before it is advanced, so fechas[0] is the start date and each later
		// entry is one calendar day on. Weekends are included.
		fechas[k]=dfecha1;
		System.out.println(calendar.getTime().toString());
		// The number of classblocks can differ per day, including zero.
		colecciones[k]=(Vector)database.getClassblocksOnDate(idgroup, dfecha1);
                calendar.add(Calendar.DATE, 1);
		dfecha1=calendar.getTime();
	}
	System.out.println("Array de vectores llenos");
	// saco el tamaño de las tablas que necesito
	int size=0;
    // size is the total number of blocks over the five days. With 6, 6, 5, 0 and 6 blocks, size is
    // 23 and the header has 24 columns.
    for(int i = 0;i<colecciones.length;i++){
        	size+=colecciones[i].size();
        }
	//creo una tabla del tamaño necesario
        System.out.println("Tamaño tabla calculado");

       PdfPTable table = new PdfPTable(size+1);
       String [] output_headers= new String[size+1];
        output_headers[0]="Alumno";
	//Itero los arrays y los vectores introduciendo los titulos,  el class block que guardo
	int count=1;
	for(int i=0;i<colecciones.length;i++)
	{
		for(int j=0; j<colecciones[i].size(); j++)
		{
			Classblock cb= (Classblock)colecciones[i].elementAt(j);
			// Headers follow day order, then block order within each day. Row cells use the same
			// nested loop order.
			output_headers[count]=""+cb.getStart()+"/"+cb.getEnd();
			count++;
		}	
	}        
	csv.writeRecord(output_headers);
	//Inicializo fila donde guardo caracteres simbolos
        String [] fila=new String[output_headers.length];
	//Tengo un vector de alumnos del grupo
	
	Vector<Student> students=(Vector)database.getStudentsCollection(idgroup);
	System.out.println("Vector de estudiantes lleno "+students.size());
	//Para cada alumno que leí en la base de datos del lugar idgroup
	for(int i=0;i<students.size();i++)
	{
            // The same fila array is reused for every student; each row fills all its cells.
            Student s=students.elementAt(i);
            //Estructura de la fila: "apellidos ,nombre" independiente del resto.
            fila[0]=""+s.getSurname1()+" "+s.getSurname2()+" ,"+s.getName();
			System.out.println("Estudiante: "+i);
		// count2 runs on over the five dates, so each date's cells follow the previous date's
		// and one row is written per student, matching the header.
		int count2=1;

	//Itero las fechas y busco faltas de cada tipo al estudiante para añadir el simbolo
	for(int k=0; k<colecciones.length;k++)
	{
		
		for(int j=0; j<colecciones[k].size(); j++)
	 	{
			Date date=fechas[k];
		       	Classblock cb=(Classblock)colecciones[k].elementAt(j);
			String text="";
			// Miss types 1 to 4 (miss, excused, delay, expulsion) append F, J, R and E in that
			// order. Several can stack, e.g. " F J".
			if(database.existsMiss(1,date, cb.getID(),s.getID()))
			{
				text=text+" F";
			}
			if(database.existsMiss(2,date, cb.getID(),s.getID()))
			{
				text=text+" J";
			}
			if(database.existsMiss(3,date, cb.getID(),s.getID()))
			{
				text=text+" R";
			}
			if(database.existsMiss(4,date, cb.getID(),s.getID()))
			{
				text=text+" E";
			}

			// The cell is "" when no miss of any type exists for that block.
			fila[count2]=text;
			count2++;
		}
	}
		//Escribo la fila con lo q piblé hasta ahora
		csv.writeRecord(fila);
		
	}
	//Cierro el archivo para liberarlo
	csv.close();
        
        return ByteArrayOutputStreamCSV;
    }
}
