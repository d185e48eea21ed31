package org.talrenex.attendancemanager.core;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

/**
 * <p>Esta clase acepta peticiones de otras clases para la generación de informes en formato PDF con un diseño fijo. En caso de querer cambiar los
 * modelos de informe se debe editar esta clase en las rutinas adecuadas. Toda la salida de las rutinas de generación de informes se traspasa a
 * través del objeto {@link ByteArrayOutputStream} permitiendo la posterior salida a disco o a la web.</p>
 */
public class CreatePDF {
	/**
	 * This bundle supplies report_logo_file and dpi_logo_file, which every report reads for its
	 * logo.
	 */
	private ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
	/**
	 * The static application fields are read once, when this object is built, so a later
	 * reassignment of those statics is not seen here.
	 */
	private DatabaseStorage database = AttendancemanagerApplication.storage;
	private DateFormat df = AttendancemanagerApplication.df;
	private ResourceBundle locale = AttendancemanagerApplication.locale;

	/** Tipo de letra para el título del documento */
	private Font h1Font = new Font(Font.FontFamily.HELVETICA, 14);
	/** Tipo de letra para los subtítulos del documento */
	private Font h2Font = new Font(Font.FontFamily.HELVETICA, 10);
	/** Tipo de letra para los títulos de las columnas de las tablas */
	private Font tableTitleFont = new Font(Font.FontFamily.HELVETICA, 8);
	/** Tipo de letra para las celdas de las tablas */
	private Font cellFont = new Font(Font.FontFamily.HELVETICA, 8);
	/** Tipo de letra monoespaciada para las celdas de las tablas */
	private Font monoFont = new Font(Font.FontFamily.COURIER, 8);
	/** Tipo de letra para el pie de página */
	private Font footerFont = new Font(Font.FontFamily.HELVETICA, 8);

	/** Color gris para las celdas de la tabla */
	private Float grayCell = 0.8f;

	/** Numero máximo de filas que se acumulan antes de añadir la tabla al documento 
	 * y vaciar sus filas para liberar esa memoria acumulada. */
	private final int MAX_ROWS_WITHOUT_FLUSH = 200;

	public CreatePDF() {
		super();
	}

	/**
	 * Esta clase se usa para crear un pie de página que se muestra en cada página.
	 *
	 */
	public class HeaderFooterHelper extends PdfPageEventHelper {
		/**
		 * This field is kept but never drawn; onEndPage writes only the footer.
		 */
		protected Phrase header;
		protected Phrase footer;

		public HeaderFooterHelper(Phrase header) {
			this.header = header;
		}

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			// Drawing on the direct content places the footer outside the normal text flow, inside
			// the bottom margin.
			PdfContentByte cb = writer.getDirectContent();

			//Pie
			footer = new Phrase(locale.getString("CREATEPDF_CAPTION_PAGENUMBER")+document.getPageNumber(), footerFont);
			// x is the centre between the margins: on A4 with 50-point margins, (545 - 50) / 2 +
			// 50 = 297.5, the page centre. y is the bottom margin minus the 8-point font size
			// minus 10, giving 32 points above the page edge.
			ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, footer,
					(document.right() - document.left()) / 2 + document.leftMargin(),
					document.bottom() - footerFont.getSize() - 10, 0);
		}
	}

	/**
	 * Esta clase es necesaria para obtener un objeto que extiende Document y que incluye en su creación el título, un logo y tres subtitulos.
	 *
	 */
	private class DocumentHelper extends Document {

		/**
		 * The constructor opens the document and writes the logo, title, group, tutor and period
		 * before returning. Anything added afterwards follows these paragraphs.
		 */
		public DocumentHelper(OutputStream os, Rectangle pagesize, String title, int idgroup, Date dfecha1, Date dfecha2) throws DocumentException, MalformedURLException, IOException {
			super(pagesize, 50, 50, 50, 50);
			//Creamos un objeto PdfWriter para asociar un flujo de Documento a un flujo de Salida
			PdfWriter writer = PdfWriter.getInstance(this, os);
			
			// The header phrase is never drawn; only the page-number footer is written by
			// onEndPage.
			writer.setPageEvent(new HeaderFooterHelper(null));
			

			//Abrimos el documento
			this.open();
			this.addCreator("AttendanceManager");
			this.addTitle(title);
			this.addCreationDate();

			//Añadimos el logo
			Image img1 = Image.getInstance(rb.getString("report_logo_file"));
			// PDF space has 72 units per inch, so a logo drawn at dpi_logo_file pixels per inch is
			// scaled to 7200/dpi percent. This is integer division: 300 gives 24 percent, 96 gives
			// 75, and 350 gives 20 (from 20.57). A value of 0 throws ArithmeticException, and
			// non-numeric text throws NumberFormatException.
			img1.scalePercent((7200/Integer.parseInt(rb.getString("dpi_logo_file"))));
			this.add(img1);

			//Añadimos el título y los capciones
			Chunk c1 = new Chunk(title+"\n", h1Font);
			// An underline 0.2 points thick, 2 points below the baseline.
			c1.setUnderline(0.2f, -2f);
			this.add(new Paragraph(c1));

			Chunk c2 = new Chunk(locale.getString("CREATEPDF_CAPTION_GROUP")+database.getGroupName(idgroup), h2Font);
			this.add(new Paragraph(c2));

			// getFullname is called directly on the returned teacher, so the group must have one.
			Teacher teacher = database.getGroupTeacher(idgroup);
			Chunk c3 = new Chunk(locale.getString("CREATEPDF_CAPTION_TUTOR")+teacher.getFullname(), h2Font);
			this.add(new Paragraph(c3));

			Chunk c4 = new Chunk(locale.getString("CREATEPDF_CAPTION_TERM")+df.format(dfecha1)+" - "+df.format(dfecha2), h2Font);
			this.add(new Paragraph(c4));
		}
	}

	/**
	 * Esta clase permite extender un ArrayList incluyendo un campo adicional de tipo Date en el que almacenaremos un valor.
	 * 
	 *
	 * @param <T>
	 */
	private class ListHelper<T> extends ArrayList<T> {
		/**
		 * The date stays null until setDate is called. Only day lists that contain classblocks get
		 * a date.
		 */
		private Date date = null;

		public Date getDate() {
			return this.date;
		}

		public void setDate(Date date) {
			this.date = date;
		}
	}

	/**
	 * Este método recibe un identificador de grupo y un periodo y genera un informe en formato PDF con las faltas contabilizadas por cada alumno. 
	 * 
	 * Se cuentan las faltas, justificadas, retrasos y expulsiones contabilizados, sin importar la asignatura ni el profesor con el formato: <br>
	 * 
	 * <table border="0"><tr><th>Apellido1</th><th>Apellido2</th><th>Nombre</th><th>Faltas</th><th>Justificadas</th><th>Retrasos</th><th>Expulsiones</th></tr>
	 * <tr><td>......</td><td>......</td><td>......</td><td>.....</td><td>.....</td><td>.....</td><td>.....</td></tr></table>
	 * <br>
	 * 
	 * @param idgroup ID del grupo
	 * @param dfecha1 Fecha de inicio del período
	 * @param dfecha2 Fecha fin del período
	 * @throws SQLException
	 * @throws DocumentException
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParseException
	 * @return Un objeto ByteArrayOutputStream con el documento PDF generado.
	 */
	public ByteArrayOutputStream createReport1(int idgroup, Date dfecha1, Date dfecha2) throws SQLException, DocumentException, MalformedURLException, IOException, ParseException {
		Logger.log("CreatePDF.createReport1(idgroup: "+idgroup+", dfecha1: "+dfecha1+", dfecha2: "+dfecha2+")");

		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The document header queries the database for the group name and tutor before any table
		// rows are read.
		DocumentHelper document = new DocumentHelper(baos, PageSize.A4, locale.getString("CREATEPDF_REPORT1_TITLE"), idgroup, dfecha1, dfecha2);

		//Creamos una tabla con el número de faltas de los alumnos del grupo durante el periodo indicado
		PdfPTable table = new PdfPTable(7);

		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		//Establecemos la anchura de las columnas de una forma comprensible.
		float[] widths = new float[]{30.3f, 30.3f, 30.3f, 20, 20, 20, 20};
		table.setWidths(widths);
		// The first row is the column header and repeats at the top of every page.
		table.setHeaderRows(1);

		String[] columns = new String[]{locale.getString("CREATEPDF_TABLECOLUMN_SURNAME1"), locale.getString("CREATEPDF_TABLECOLUMN_SURNAME2"), locale.getString("CREATEPDF_TABLECOLUMN_NAME"), locale.getString("CREATEPDF_TABLECOLUMN_MISS"), locale.getString("CREATEPDF_TABLECOLUMN_EXCUSED"), locale.getString("CREATEPDF_TABLECOLUMN_DELAY"), locale.getString("CREATEPDF_TABLECOLUMN_EXPULSION")};
		for(String title: columns) {
			PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(title, tableTitleFont)));
			cell.setGrayFill(grayCell);
			table.addCell(cell);
		}

		ResultSet result = database.studentReport1(idgroup, dfecha1, dfecha2);

		int i = 0;
		while(result.next()) {
			i++;

			String nombre = result.getString("name");
			// Fields stored as the text "null" are shown as empty cells.
			if(nombre.equals("null")) nombre = "";
			String apellido1 = result.getString("surname1");
			if(apellido1.equals("null")) apellido1 = "";
			String apellido2 = result.getString("surname2");
			if(apellido2.equals("null")) apellido2 = "";

			int miss = result.getInt("misscount");
			int excused = result.getInt("excusedcount");
			int delay = result.getInt("delaycount");
			int expulsion = result.getInt("expulsioncount");

			PdfPCell aux1 = new PdfPCell(new Paragraph(new Chunk(apellido1, monoFont)));
			PdfPCell aux2 = new PdfPCell(new Paragraph(new Chunk(apellido2, monoFont)));
			PdfPCell aux3 = new PdfPCell(new Paragraph(new Chunk(nombre, monoFont)));
			PdfPCell aux4 = new PdfPCell(new Paragraph(new Chunk(""+miss, monoFont)));
			PdfPCell aux5 = new PdfPCell(new Paragraph(new Chunk(""+excused, monoFont)));
			PdfPCell aux6 = new PdfPCell(new Paragraph(new Chunk(""+delay, monoFont)));
			PdfPCell aux7 = new PdfPCell(new Paragraph(new Chunk(""+expulsion, monoFont)));
			
			table.addCell(aux1);
			table.addCell(aux2);
			table.addCell(aux3);

			aux4.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(aux4);

			aux5.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(aux5);
			
			aux6.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(aux6);
			
			aux7.setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(aux7);

			// Every 200 rows the rows built so far are written and dropped, so memory does not
			// grow with the result size. The header row definition is kept. setSkipFirstHeader
			// stops the header from being drawn again directly under the previous part, but it
			// still repeats at the top of each new page. With zero spacing the parts join into one
			// continuous table.
			if((i % MAX_ROWS_WITHOUT_FLUSH) == 0) {
				document.add(table);
				table.deleteBodyRows();
				table.setSkipFirstHeader(true);
				table.setSpacingBefore(0);
			}
		}
		result.close();

		document.add(table);
		document.close();

		return baos;
	}

	/**
	 * Este método recibe un identificador de grupo y un periodo para generar un informe en formato PDF con el histórico de faltas de cada alumno del grupo desglosadas por asignatura. 
	 * 
	 * Se genera una tabla con tantos hijos como faltas tiene contabilizadas en cada asignatura sin importar el profesor que las pone con el formato: <br>
	 * <table border="0"><tr><th>Apellido1, Apellido2, Nombre</th><th>Asignatura</th><th>Faltas</th><th>Justificadas</th><th>Retrasos</th><th>Expulsiones</th></tr>
	 * <tr><td rowspan="3">...</td><td>...</td><td>...</td><td>...</td><td>...</td><td>...</td></tr>
	 * <tr><td>...</td><td>...</td><td>...</td><td>...</td><td>...</td></tr>
	 * <tr><td>...</td><td>...</td><td>...</td><td>...</td><td>...</td></tr>
	 * <tr><td rowspan="2">...</td><td>...</td><td>...</td><td>...</td><td>...</td><td>...</td></tr>
	 * <tr><td>...</td><td>...</td><td>...</td><td>...</td><td>...</tr></table>
	 * <br>
	 * Tabla informe 2 en formato HTML.
	 * 
	 * @param idgroup ID del grupo
	 * @param dateA Fecha de inicio del periodo
	 * @param dateB Fecha de fin del periodo
	 * @throws SQLException
	 * @throws DocumentException
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParseException
	 */
	public ByteArrayOutputStream createReport2(int idgroup, Date dateA, Date dateB) throws SQLException, DocumentException, MalformedURLException, IOException, ParseException {
		Logger.log("CreatePDF.createReport2(idgroup: "+idgroup+", dfecha1: "+dateA+", dfecha2: "+dateB+")");

		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DocumentHelper document = new DocumentHelper(baos, PageSize.A4, locale.getString("CREATEPDF_REPORT2_TITLE"), idgroup, dateA, dateB);

		//Creamos una tabla con las asignaturas y el número de faltas de los alumnos del grupo durante el periodo indicado
		PdfPTable table = new PdfPTable(6);

		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		//Establecemos la anchura de las columnas de una forma comprensible.
		float[] widths = new float[]{55.5f, 55.5f, 15f, 15f, 15f, 15f};
		table.setWidths(widths);
		table.setHeaderRows(1);

		String[] columns = new String[]{locale.getString("CREATEPDF_TABLECOLUMN_STUDENT"), locale.getString("CREATEPDF_TABLECOLUMN_SUBJECT"), locale.getString("CREATEPDF_TABLECOLUMN_MISS"), locale.getString("CREATEPDF_TABLECOLUMN_EXCUSED"), locale.getString("CREATEPDF_TABLECOLUMN_DELAY"), locale.getString("CREATEPDF_TABLECOLUMN_EXPULSION")};
		for(String title: columns) {
			PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(title, tableTitleFont)));
			cell.setGrayFill(grayCell);
			table.addCell(cell);
		}

		// Students come from the group collection, and each one triggers its own miss-count query.
		Collection<Student> students = database.getStudentsCollection(idgroup);

		for(Student student: students) {
			System.out.println(student);
			ResultSet result = database.reportStudentMissCount(student.getID(), dateA, dateB);

			int rowcount = 0;
			Vector<PdfPCell> missCells = new Vector<PdfPCell>();
			while(result.next()) {
				rowcount++;

				System.out.println("Asignatura: "+result.getString("subject_name")+" Faltas: "+result.getInt("miss")+" Justificadas: "+result.getInt("excused")+" Retrasos: "+result.getInt("delay")+" Expulsiones: "+result.getInt("expulsion"));
				PdfPCell subjectCell = new PdfPCell(new Paragraph(new Chunk(result.getString("subject_name"), cellFont)));
				PdfPCell miss = new PdfPCell(new Paragraph(new Chunk(""+result.getInt("miss"), cellFont)));
				PdfPCell excused = new PdfPCell(new Paragraph(new Chunk(""+result.getInt("excused"), cellFont)));
				PdfPCell delay = new PdfPCell(new Paragraph(new Chunk(""+result.getInt("delay"), cellFont)));
				PdfPCell expulsion = new PdfPCell(new Paragraph(new Chunk(""+result.getInt("expulsion"), cellFont)));

				miss.setHorizontalAlignment(Element.ALIGN_RIGHT);
				excused.setHorizontalAlignment(Element.ALIGN_RIGHT);
				delay.setHorizontalAlignment(Element.ALIGN_RIGHT);
				expulsion.setHorizontalAlignment(Element.ALIGN_RIGHT);

				missCells.add(subjectCell);
				missCells.add(miss);
				missCells.add(excused);
				missCells.add(delay);
				missCells.add(expulsion);
			}
			System.out.println("Registros: "+rowcount);
			// A student with no rows for the period is left out of the table. Otherwise the name
			// cell spans all of that student's subject rows, and missCells holds exactly 5 cells
			// per row to fill the remaining columns.
			if(rowcount > 0) {
				PdfPCell studentCell = new PdfPCell(new Paragraph(new Chunk(student.getFullName(), cellFont)));
				studentCell.setRowspan(rowcount);
				table.addCell(studentCell);
				for(PdfPCell cell: missCells) {
					table.addCell(cell);
				}
			}
			// The result set is closed for each student, so one query per student stays open at a
			// time.
			result.close();
		}

		document.add(table);
		document.close();

		return baos;
	}

	/**
	 * Calcula y muestra en una tabla los alumnos y las clases que faltan cada día. 
	 * 
	 * @param idgroup ID del grupo
	 * @param dateA Fecha de inicio del período
	 * @param dateB Fecha fin del período
	 * @throws DocumentException
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParseException
	 * @return Un objeto ByteArrayOutputStream con el documento PDF generado.
	 */
	public ByteArrayOutputStream createReport3(int idgroup, Date dateA, Date dateB) throws DocumentException, MalformedURLException, IOException, ParseException {
		Logger.log("CreatePDF.createReport3(idgroup: "+idgroup+", dateA: "+dateA+", dateB: "+dateB+")");

		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DocumentHelper document = new DocumentHelper(baos, PageSize.A4.rotate(), locale.getString("CREATEPDF_REPORT3_TITLE"), idgroup, dateA, dateB);

		List<ListHelper<Classblock>> classblocks = new ArrayList<ListHelper<Classblock>>();
		int nclassblocks = 0;
		Calendar c = Calendar.getInstance(); c.setTime(dateA);
		// cmax is one day after dateB, so c.before(cmax) still includes dateB itself. The time of
		// day in dateA is kept on every step. If dateA is after dateB, the loop runs zero times.
		Calendar cmax = Calendar.getInstance(); cmax.setTime(dateB); cmax.add(Calendar.DAY_OF_YEAR, 1);
		while(c.before(cmax)) {
			ListHelper<Classblock> dayclassblocks = new ListHelper<Classblock>();
			dayclassblocks.addAll(AttendancemanagerApplication.storage.getClassblocksOnDate(idgroup, c.getTime()));
			// A day without classblocks gets no date and no column. Every list in classblocks is
			// therefore non-empty, which lets get(0) further down rely on an element.
			if(!dayclassblocks.isEmpty()) {
				dayclassblocks.setDate(c.getTime());
				classblocks.add(dayclassblocks);
			}
			nclassblocks += dayclassblocks.size();
			c.add(Calendar.DAY_OF_YEAR, 1);
		}

		// There is one column for student names plus one column per classblock across all days.
		// The widths are relative, 10 to 1 per classblock. With 18 classblocks, the name column
		// takes 10/28 of the width.
		PdfPTable table = new PdfPTable(1+nclassblocks);
		table.setSpacingBefore(20);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Both header rows repeat on every page. The first holds the day captions and the second
		// holds the class hours.
		table.setHeaderRows(2);
		table.setWidthPercentage(100);
		int[] widths = new int[1+nclassblocks];
		widths[0] = 10;
		for(int i = 1; i < widths.length; i++) {
			widths[i] = 1;
		}
		table.setWidths(widths);

		PdfPCell emptyCell = new PdfPCell(new Paragraph(new Chunk("")));
		emptyCell.setGrayFill(grayCell);
		table.addCell(emptyCell);

		for(ListHelper<Classblock> dayclassblocks: classblocks) {
			// The day name is taken from the first classblock, because all classblocks in this
			// list fall on the same date.
			PdfPCell day = new PdfPCell(new Paragraph(new Chunk(dayclassblocks.get(0).getDayName()+" - "+AttendancemanagerApplication.df.format(dayclassblocks.getDate()), tableTitleFont)));
			day.setGrayFill(grayCell);
			day.setHorizontalAlignment(Element.ALIGN_CENTER);
			// The colspan equals the number of hour cells this day adds in the second header row,
			// so the two rows line up.
			day.setColspan(dayclassblocks.size());
			table.addCell(day);
		}

		PdfPCell studentsCell = new PdfPCell(new Paragraph(new Chunk(locale.getString("CREATEPDF_TABLECOLUMN_STUDENT"), tableTitleFont)));
		studentsCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		studentsCell.setGrayFill(grayCell);
		table.addCell(studentsCell);

		for(List<Classblock> dayclassblocks: classblocks) {
			for(Classblock cb: dayclassblocks) {
				PdfPCell hour = new PdfPCell(new Paragraph(new Chunk(""+DatabaseStorage.timeFormat.format(cb.getStart())+" - "+DatabaseStorage.timeFormat.format(cb.getEnd()), tableTitleFont)));
				// A rotation of 90 degrees writes the time range vertically so it fits the narrow
				// 1-unit columns.
				hour.setGrayFill(grayCell); hour.setRotation(90);
				table.addCell(hour);
			}
		}

		List<Student> students = AttendancemanagerApplication.storage.getStudentsCollection(idgroup);
		for(Student student: students) {
			PdfPCell student_name = new PdfPCell(new Paragraph(new Chunk(student.getFullName(), cellFont)));
			table.addCell(student_name);
			for(ListHelper<Classblock> dayclassblocks: classblocks) {
				for(Classblock cb: dayclassblocks) {
					String code = "";
					Date date = dayclassblocks.getDate();
					
					// Types 1 to 4 are checked in a fixed order: miss, excused, delay, expulsion.
					// Their codes are concatenated, so one classblock can show several codes. This
					// makes four queries per student per classblock.
					if(AttendancemanagerApplication.storage.existsMiss(1, date, cb.getID(), student.getID())) {
						code += locale.getString("CREATEPDF_CODE_MISS");
					}
					if(AttendancemanagerApplication.storage.existsMiss(2, date, cb.getID(), student.getID())) {
						code += locale.getString("CREATEPDF_CODE_EXCUSED");
					}
					if(AttendancemanagerApplication.storage.existsMiss(3, date, cb.getID(), student.getID())) {
						code += locale.getString("CREATEPDF_CODE_DELAY");
					}
					if(AttendancemanagerApplication.storage.existsMiss(4, date, cb.getID(), student.getID())) {
						code += locale.getString("CREATEPDF_CODE_EXPULSION");
					}
					PdfPCell misscell = new PdfPCell(new Paragraph(new Chunk(code, cellFont)));
					table.addCell(misscell);
				}
			}
		}

		document.add(table);
		document.close();

		return baos;
	}

	/**
	 * Este método genera un informe en formato PDF con todas las faltas que tienen contabilizadas los alumnos del grupo durante el periodo indicado. 
	 * @param idgroup ID del grupo
	 * @param dfecha1 Fecha de inicio del período
	 * @param dfecha2 Fecha fin del período
	 * @throws SQLException
	 * @throws DocumentException
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParseException
	 * @return Un objeto ByteArrayOutputStream con el documento PDF generado.
	 */
	public ByteArrayOutputStream createReport4(int idgroup, Date dfecha1, Date dfecha2) throws SQLException, DocumentException, MalformedURLException, IOException, ParseException {
		Logger.log("CreatePDF.createReport4(idgroup: "+idgroup+", dfecha1: "+dfecha1+", dfecha2: "+dfecha2+")");

		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DocumentHelper document = new DocumentHelper(baos, PageSize.A4, locale.getString("CREATEPDF_REPORT4_TITLE"), idgroup, dfecha1, dfecha2);

		//Creamos una tabla con cada una de las faltas de los alumnos del grupo durante el periodo indicado
		PdfPTable table = new PdfPTable(4);

		table.setSpacingBefore(20);
		table.setWidthPercentage(100);
		//Establecemos la anchura de las columnas de una forma comprensible.
		float[] widths = new float[]{60f, 60f, 30f, 21f};
		table.setWidths(widths);
		table.setHeaderRows(1);

		String[] columns = new String[]{locale.getString("CREATEPDF_TABLECOLUMN_STUDENT"), locale.getString("CREATEPDF_TABLECOLUMN_CLASSBLOCK"), locale.getString("CREATEPDF_TABLECOLUMN_SUBJECT"), locale.getString("CREATEPDF_TABLECOLUMN_DESCRIPTION")};
		for(String title: columns) {
			PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(title, tableTitleFont)));
			cell.setGrayFill(grayCell);
			table.addCell(cell);
		}

		ResultSet result = database.studentReport4(idgroup, dfecha1, dfecha2);

		int i = 0;
		while(result.next()) {
			i++;

			// The Student is built only from the three name fields, so the full name is formatted
			// the same way as in the other reports.
			Student student = new Student(result.getString("surname1"), result.getString("surname2"), result.getString("name"));
			String fullname = student.getFullName();
			Date date = result.getDate("date");
			int day_of_week = result.getInt("day_of_week");
			String time = result.getString("start") + "-" + result.getString("end");
			// The classblock text is the date, the start-end time and the day name, all in one
			// cell.
			String classblock = df.format(date) + " " + time + " " + Classblock.getDayName(day_of_week);
			String subject = result.getString("subject");
			String description = Miss.getDescription(result.getInt("type"));

			PdfPCell aux1 = new PdfPCell(new Paragraph(new Chunk(fullname, monoFont)));
			PdfPCell aux2 = new PdfPCell(new Paragraph(new Chunk(classblock, monoFont)));
			PdfPCell aux3 = new PdfPCell(new Paragraph(new Chunk(subject, monoFont)));
			PdfPCell aux4 = new PdfPCell(new Paragraph(new Chunk(description, monoFont)));
			
			table.addCell(aux1);
			table.addCell(aux2);
			table.addCell(aux3);
			table.addCell(aux4);

			if((i % MAX_ROWS_WITHOUT_FLUSH) == 0) {
				document.add(table);
				table.deleteBodyRows();
				table.setSkipFirstHeader(true);
				table.setSpacingBefore(0);
			}
		}
		result.close();

		document.add(table);
		document.close();

		return baos;
	}

	/**
	 * Este método muestra un cuadro de resumen de los alumnos que faltan cada día y a qué hora. Genera un informe en formato PDF con la totalidad de los días que constan en el intervalo de fechas elegido o pasado como argumento y tantas columnas horarias como clases tiene cada día. 
	 * 
	 * @param idgroup ID del grupo
	 * @param dateA Fecha de inicio del período
	 * @param dateB Fecha fin del período
	 * @throws DocumentException
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParseException
	 * @return Un objeto ByteArrayOutputStream con el documento PDF generado.
	 */
	public ByteArrayOutputStream createReport5(int idgroup, Date dateA, Date dateB) throws DocumentException, MalformedURLException, IOException, ParseException {
		Logger.log("CreatePDF.createReport5(idgroup: "+idgroup+", dateA: "+dateA+", dateB: "+dateB+")");

		// The grid maps date to time-range text to student to misses. Every level is a
		// LinkedHashMap, so columns come out in date order and, within a day, in the order each
		// time range is first seen. The key is the formatted start-end text, so students whose
		// classblocks share the same start and end on a date share one column.
		LinkedHashMap<Date, LinkedHashMap<String, LinkedHashMap<Student, ArrayList<Miss>>>> grid = new LinkedHashMap<Date, LinkedHashMap<String, LinkedHashMap<Student, ArrayList<Miss>>>>();

		Collection<Student> students = database.studentsOfGroup(idgroup);
		int nclassblocks = 0;
		Calendar c = Calendar.getInstance(); c.setTime(dateA);
		// cmax is one day after dateB, so the loop covers dateA through dateB inclusive. If dateA
		// is after dateB, it covers no days at all.
		Calendar cmax = Calendar.getInstance(); cmax.setTime(dateB); cmax.add(Calendar.DAY_OF_YEAR, 1);
		while(c.before(cmax)) {
			Date date = c.getTime();
			LinkedHashMap<String, LinkedHashMap<Student, ArrayList<Miss>>> day = new LinkedHashMap<String, LinkedHashMap<Student, ArrayList<Miss>>>();
			for(Student student: students) {
				List<Classblock> classblocks = database.getStudentClassblocksOnDate(student.getID(), date);
				for(Classblock classblock: classblocks) {
					String tr = new String(""+DatabaseStorage.timeFormat.format(classblock.getStart())+" - "+DatabaseStorage.timeFormat.format(classblock.getEnd()));
					LinkedHashMap<Student, ArrayList<Miss>> column = null;
					if(day.containsKey(tr)) {
						column = day.get(tr);
					} else {
						column = new LinkedHashMap<Student, ArrayList<Miss>>();
					}
					// If a student has two classblocks with the same time range on one date, the
					// later put replaces the earlier list of misses.
					column.put(student, database.getStudentMisses(student.getID(), classblock.getID(), date));
					day.put(tr, column);
				}
			}

			if(!day.isEmpty()) {
				grid.put(date, day);
				// This adds the number of distinct time ranges on the date. Days where no student
				// has a classblock get neither a grid entry nor columns.
				nclassblocks += day.size();
			}

			c.add(Calendar.DAY_OF_YEAR, 1);
		}

		System.out.println("nclassblocks: "+nclassblocks);

		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DocumentHelper document = new DocumentHelper(baos, PageSize.A4.rotate(), locale.getString("CREATEPDF_REPORT5_TITLE"), idgroup, dateA, dateB);

		PdfPTable table = new PdfPTable(1+nclassblocks);
		table.setSpacingBefore(20);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setHeaderRows(2);
		table.setWidthPercentage(100);
		int[] widths = new int[1+nclassblocks];
		widths[0] = 10;
		for(int i = 1; i < widths.length; i++) {
			widths[i] = 1;
		}
		table.setWidths(widths);

		PdfPCell emptyCell = new PdfPCell(new Paragraph(new Chunk("")));
		emptyCell.setGrayFill(grayCell);
		table.addCell(emptyCell);

		for(Date date: grid.keySet()) {
			PdfPCell day = new PdfPCell(new Paragraph(new Chunk(""+AttendancemanagerApplication.df.format(date), tableTitleFont)));
			day.setGrayFill(grayCell);
			day.setHorizontalAlignment(Element.ALIGN_CENTER);
			// The colspan equals the number of time ranges this date adds in the second header
			// row, so the day caption sits over its own hours.
			day.setColspan(grid.get(date).size());
			table.addCell(day);
		}

		PdfPCell studentsCell = new PdfPCell(new Paragraph(new Chunk(locale.getString("CREATEPDF_TABLECOLUMN_STUDENT"), tableTitleFont)));
		studentsCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		studentsCell.setGrayFill(grayCell);
		table.addCell(studentsCell);

		for(Date date: grid.keySet()) {
			LinkedHashMap<String, LinkedHashMap<Student, ArrayList<Miss>>> day = grid.get(date);
			for(String tr: day.keySet()) {
				PdfPCell hour = new PdfPCell(new Paragraph(new Chunk(""+tr, tableTitleFont)));
				hour.setGrayFill(grayCell); hour.setRotation(90);
				table.addCell(hour);
			}
		}

		for(Student student: students) {
			PdfPCell student_name = new PdfPCell(new Paragraph(new Chunk(student.getFullName(), cellFont)));
			table.addCell(student_name);
			for(Date date: grid.keySet()) {
				LinkedHashMap<String, LinkedHashMap<Student, ArrayList<Miss>>> day = grid.get(date);
				for(String tr: day.keySet()) {
					// The result is null when this student had no classblock in this column's time
					// range, which leaves the cell empty. An empty miss list gives an empty cell
					// as well.
					ArrayList<Miss> misses = day.get(tr).get(student);
					String code = "";
					if(misses != null) {
						for(Miss miss: misses) {
							// The codes are appended in list order, and a miss whose type is
							// outside 1 to 4 adds nothing.
							if(miss.getType() == 1) {
								code += locale.getString("CREATEPDF_CODE_MISS");
							}
							if(miss.getType() == 2) {
								code += locale.getString("CREATEPDF_CODE_EXCUSED");
							}
							if(miss.getType() == 3) {
								code += locale.getString("CREATEPDF_CODE_DELAY");
							}
							if(miss.getType() == 4) {
								code += locale.getString("CREATEPDF_CODE_EXPULSION");
							}
						}
					}
					PdfPCell misscell = new PdfPCell(new Paragraph(new Chunk(code, cellFont)));
					table.addCell(misscell);
				}
			}
		}

		document.add(table);
		document.close();

		return baos;
	}

	/**
	 * Builds a PDF for one student that lists each miss in the period, with totals per type. The
	 * header is written inline here because there is no group to show.
	 */
	public ByteArrayOutputStream createReport6(Student student, Date start, Date end) {
		Logger.log("CreatePDF.createReport6(student: "+student+", dfecha1: "+start+", dfecha2: "+end+")");
		
		// One query per type, 1 to 4. Their sizes give the totals in the captions.
		List<Miss> missesMiss = database.getStudentMisses(student.getID(), start, end, 1);
		List<Miss> missesExcused = database.getStudentMisses(student.getID(), start, end, 2);
		List<Miss> missesDelay = database.getStudentMisses(student.getID(), start, end, 3);
		List<Miss> missesExpulsion = database.getStudentMisses(student.getID(), start, end, 4);
		
		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		
		try {
			//Creamos un objeto PdfWriter para asociar un flujo de Documento a un flujo de Salida
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			writer.setPageEvent(new HeaderFooterHelper(null));
			document.open();
			document.addCreator("AttendanceManager");
			document.addTitle(locale.getString("CREATEPDF_REPORT6_TITLE"));
			document.addCreationDate();

			//Añadimos el logo
			Image img1 = Image.getInstance(rb.getString("report_logo_file"));
			img1.scalePercent((7200/Integer.parseInt(rb.getString("dpi_logo_file"))));
			document.add(img1);

			//Añadimos el título y los capciones
			Chunk c1 = new Chunk(locale.getString("CREATEPDF_REPORT6_TITLE")+": "+student.getFullName()+"\n", h1Font);
			c1.setUnderline(0.2f, -2f);
			document.add(new Paragraph(c1));

			Chunk c2 = new Chunk(locale.getString("CREATEPDF_CAPTION_TERM")+df.format(start)+" - "+df.format(end), h2Font);
			document.add(new Paragraph(c2));
			
			Chunk c3 = new Chunk(locale.getString("CREATEPDF_MISS_COUNT")+missesMiss.size(), h2Font);
			document.add(new Paragraph(c3));
			
			Chunk c4 = new Chunk(locale.getString("CREATEPDF_EXCUSED_COUNT")+missesExcused.size(), h2Font);
			document.add(new Paragraph(c4));
			
			Chunk c5 = new Chunk(locale.getString("CREATEPDF_DELAY_COUNT")+missesDelay.size(), h2Font);
			document.add(new Paragraph(c5));
			
			Chunk c6 = new Chunk(locale.getString("CREATEPDF_EXPULSION_COUNT")+missesExpulsion.size(), h2Font);
			document.add(new Paragraph(c6));
			
			//Creamos una tabla con cada una de las faltas del alumno durante el periodo indicado
			PdfPTable table = new PdfPTable(3);

			table.setSpacingBefore(20);
			table.setWidthPercentage(100);
			//Establecemos la anchura de las columnas de una forma comprensible.
			float[] widths = new float[]{60f, 30f, 21f};
			table.setWidths(widths);
			table.setHeaderRows(1);

			String[] columns = new String[]{locale.getString("CREATEPDF_TABLECOLUMN_CLASSBLOCK"), locale.getString("CREATEPDF_TABLECOLUMN_SUBJECT"), locale.getString("CREATEPDF_TABLECOLUMN_DESCRIPTION")};
			for(String title: columns) {
				PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(title, tableTitleFont)));
				cell.setGrayFill(grayCell);
				table.addCell(cell);
			}
			
			// Rows are grouped by type, in the order miss, excused, delay, expulsion, and keep the
			// order of each query within a group.
			List<Miss> misses = new ArrayList<Miss>();
			misses.addAll(missesMiss);
			misses.addAll(missesExcused);
			misses.addAll(missesDelay);
			misses.addAll(missesExpulsion);
			
			int i = 0;
			for(Miss miss: misses) {
				i++;
				Classblock cb = database.getClassblock(miss.getIDClassblock());
				String time = cb.getStart()+"-"+cb.getEnd();
				String classblock = df.format(miss.getDate()) + " " + time + " " + Classblock.getDayName(cb.getDay_of_week());
				String subject = database.getSubject(cb.getIDSubject()).getName();
				String description = Miss.getDescription(miss.getType());

				PdfPCell aux2 = new PdfPCell(new Paragraph(new Chunk(classblock, monoFont)));
				PdfPCell aux3 = new PdfPCell(new Paragraph(new Chunk(subject, monoFont)));
				PdfPCell aux4 = new PdfPCell(new Paragraph(new Chunk(description, monoFont)));
				
				table.addCell(aux2);
				table.addCell(aux3);
				table.addCell(aux4);

				if((i % MAX_ROWS_WITHOUT_FLUSH) == 0) {
					document.add(table);
					table.deleteBodyRows();
					table.setSkipFirstHeader(true);
					table.setSpacingBefore(0);
				}
			}
			document.add(table);
			
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		// A failure is thrown to the caller, so no partial document is returned.
		document.close();
		return baos;
	}
	
	/**
	 * Builds a PDF listing SMS notification receipts with delivery totals. A failure part way is
	 * thrown to the caller as a RuntimeException.
	 */
	public ByteArrayOutputStream smsList(Collection<NotificationReceipt> receipts) {
		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		
		try {
			//Creamos un objeto PdfWriter para asociar un flujo de Documento a un flujo de Salida
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			writer.setPageEvent(new HeaderFooterHelper(null));
			document.open();
			document.addCreator("AttendanceManager");
			document.addTitle(locale.getString("CREATEPDF_SMSLIST_TITLE"));
			document.addCreationDate();

			//Añadimos el logo
			Image img1 = Image.getInstance(rb.getString("report_logo_file"));
			img1.scalePercent((7200/Integer.parseInt(rb.getString("dpi_logo_file"))));
			document.add(img1);

			//Añadimos el título y los capciones
			Chunk c1 = new Chunk(locale.getString("CREATEPDF_SMSLIST_TITLE")+"\n", h1Font);
			c1.setUnderline(0.2f, -2f);
			document.add(new Paragraph(c1));
			
			Chunk c2 = new Chunk(locale.getString("CREATEPDF_SMSLIST_TRIED")+receipts.size(), h2Font);
			document.add(new Paragraph(c2));
			
			int delivered = 0;
			int notdelivered = 0;
			for(NotificationReceipt receipt: receipts) {
				// A true status is counted as delivered and anything else as not delivered, so
				// delivered plus not delivered equals the number of receipts.
				if(receipt.status) {
					delivered++;
				} else {
					notdelivered++;
				}
			}
				
			Chunk c3 = new Chunk(locale.getString("CREATEPDF_SMSLIST_DELIVERED")+delivered, h2Font);
			document.add(new Paragraph(c3));
			
			Chunk c4 = new Chunk(locale.getString("CREATEPDF_SMSLIST_NOTDELIVERED")+notdelivered, h2Font);
			document.add(new Paragraph(c4));
			
			//Creamos una tabla con los avisos enviados y su estado de entrega
			PdfPTable table = new PdfPTable(5);

			table.setSpacingBefore(20);
			table.setWidthPercentage(100);
			//Establecemos la anchura de las columnas de una forma comprensible.
			float[] widths = new float[]{15f, 15f, 20, 15f, 106f};
			table.setWidths(widths);
			table.setHeaderRows(1);

			String[] columns = new String[]{locale.getString("CREATEPDF_TABLECOLUMN_DATE"), locale.getString("CREATEPDF_TABLECOLUMN_TIME"), locale.getString("CREATEPDF_TABLECOLUMN_SMSPHONE"), locale.getString("CREATEPDF_TABLECOLUMN_STATUS"), locale.getString("CREATEPDF_TABLECOLUMN_TEXT")};
			for(String title: columns) {
				PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(title, tableTitleFont)));
				cell.setGrayFill(grayCell);
				table.addCell(cell);
			}
			
			int i = 0;
			for(NotificationReceipt receipt: receipts) {
				PdfPCell aux1 = new PdfPCell(new Paragraph(new Chunk(df.format(receipt.date), monoFont)));
				PdfPCell aux2 = new PdfPCell(new Paragraph(new Chunk(DatabaseStorage.timeFormat.format(receipt.date), monoFont)));
				PdfPCell aux3 = new PdfPCell(new Paragraph(new Chunk(receipt.address, monoFont)));
				PdfPCell aux4 = new PdfPCell(new Paragraph(new Chunk(receipt.status ? locale.getString("CREATEPDF_SMSLIST_YES") : locale.getString("CREATEPDF_SMSLIST_NO"), monoFont)));
				// Line breaks in the message become spaces, so each receipt's text is a single
				// paragraph in its cell.
				PdfPCell aux5 = new PdfPCell(new Paragraph(new Chunk(receipt.text.replace("\n", " "), monoFont)));
				
				table.addCell(aux1);
				table.addCell(aux2);
				table.addCell(aux3);
				table.addCell(aux4);
				table.addCell(aux5);

				// i is checked before it is incremented, so the first flush happens after the 1st
				// row, and later ones after the 201st, 401st, and so on.
				if((i % MAX_ROWS_WITHOUT_FLUSH) == 0) {
					document.add(table);
					table.deleteBodyRows();
					table.setSkipFirstHeader(true);
					table.setSpacingBefore(0);
				}
				
				i++;
			}
			document.add(table);
			
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		document.close();
		return baos;
	}
	
	/**
	 * Builds a PDF listing mail notification receipts with delivery totals. It uses the same title
	 * and caption keys as the SMS list.
	 */
	public ByteArrayOutputStream mailList(Collection<NotificationReceipt> receipts) {
		//Creamos un flujo de salida en memoria temporal
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		
		try {
			//Creamos un objeto PdfWriter para asociar un flujo de Documento a un flujo de Salida
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			writer.setPageEvent(new HeaderFooterHelper(null));
			document.open();
			document.addCreator("AttendanceManager");
			document.addTitle(locale.getString("CREATEPDF_SMSLIST_TITLE"));
			document.addCreationDate();

			//Añadimos el logo
			Image img1 = Image.getInstance(rb.getString("report_logo_file"));
			img1.scalePercent((7200/Integer.parseInt(rb.getString("dpi_logo_file"))));
			document.add(img1);

			//Añadimos el título y los capciones
			Chunk c1 = new Chunk(locale.getString("CREATEPDF_SMSLIST_TITLE")+"\n", h1Font);
			c1.setUnderline(0.2f, -2f);
			document.add(new Paragraph(c1));
			
			Chunk c2 = new Chunk(locale.getString("CREATEPDF_SMSLIST_TRIED")+receipts.size(), h2Font);
			document.add(new Paragraph(c2));
			
			int delivered = 0;
			int notdelivered = 0;
			for(NotificationReceipt receipt: receipts) {
				if(receipt.status) {
					delivered++;
				} else {
					notdelivered++;
				}
			}
				
			Chunk c3 = new Chunk(locale.getString("CREATEPDF_SMSLIST_DELIVERED")+delivered, h2Font);
			document.add(new Paragraph(c3));
			
			Chunk c4 = new Chunk(locale.getString("CREATEPDF_SMSLIST_NOTDELIVERED")+notdelivered, h2Font);
			document.add(new Paragraph(c4));
			
			//Creamos una tabla con los avisos enviados y su estado de entrega
			PdfPTable table = new PdfPTable(5);

			table.setSpacingBefore(20);
			table.setWidthPercentage(100);
			//Establecemos la anchura de las columnas de una forma comprensible.
			float[] widths = new float[]{15f, 15f, 40f, 15f, 86f};
			table.setWidths(widths);
			table.setHeaderRows(1);

			String[] columns = new String[]{locale.getString("CREATEPDF_TABLECOLUMN_DATE"), locale.getString("CREATEPDF_TABLECOLUMN_TIME"), locale.getString("CREATEPDF_TABLECOLUMN_MAIL"), locale.getString("CREATEPDF_TABLECOLUMN_STATUS"), locale.getString("CREATEPDF_TABLECOLUMN_TEXT")};
			for(String title: columns) {
				PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(title, tableTitleFont)));
				cell.setGrayFill(grayCell);
				table.addCell(cell);
			}
			
			int i = 0;
			for(NotificationReceipt receipt: receipts) {
				PdfPCell aux1 = new PdfPCell(new Paragraph(new Chunk(df.format(receipt.date), monoFont)));
				PdfPCell aux2 = new PdfPCell(new Paragraph(new Chunk(DatabaseStorage.timeFormat.format(receipt.date), monoFont)));
				PdfPCell aux3 = new PdfPCell(new Paragraph(new Chunk(receipt.address, monoFont)));
				PdfPCell aux4 = new PdfPCell(new Paragraph(new Chunk(receipt.status ? locale.getString("CREATEPDF_SMSLIST_YES") : locale.getString("CREATEPDF_SMSLIST_NO"), monoFont)));
				PdfPCell aux5 = new PdfPCell(new Paragraph(new Chunk(receipt.text.replace("\n", " "), monoFont)));
				
				table.addCell(aux1);
				table.addCell(aux2);
				table.addCell(aux3);
				table.addCell(aux4);
				table.addCell(aux5);

				// i is checked before it is incremented, so the first flush happens after the 1st
				// row, and later ones after the 201st, 401st, and so on.
				if((i % MAX_ROWS_WITHOUT_FLUSH) == 0) {
					document.add(table);
					table.deleteBodyRows();
					table.setSkipFirstHeader(true);
					table.setSpacingBefore(0);
				}
				
				i++;
			}
			document.add(table);
			
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		document.close();
		return baos;
	}
}
