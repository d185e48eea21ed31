/*
 * Builds and sends a plain-text email with optional attachments over SMTP using JavaMail. Fields
 * are filled by a constructor or setters, and addMailAttachment queues MIME parts in attachments.
 * sendMail then checks that host, from, to, subject and body are set, assembles a multipart
 * message with the body first and the attachments after it, and sends it. It returns true only
 * when sending succeeds; failures are logged and printed, never thrown.
 */
package org.talrenex.attendancemanager.core;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class Mailer {

    /**
     * Set only by the no-argument constructor; the other constructor leaves it null, and nothing
     * else here reads it.
     */
    private ResourceBundle rb;

    public String host, from;
    public String[] to;
    public String subject, bodyText;
    /**
     * These three hold only the most recent attachment passed to addMailAttachment; toString
     * reports them.
     */
    public byte[] byteArray;
    public String mimeType;
    public String filename;
    /**
     * Parts accumulate across addMailAttachment calls and are never cleared, so each sendMail on
     * the same Mailer includes every attachment queued so far.
     */
    public Collection<MimeBodyPart> attachments = new Vector<MimeBodyPart>();

    /**
     * Host and sender come from mailer_host and mailer_from in the AttendanceManager bundle; to,
     * subject and body stay null, so sendMail returns false until they are set.
     */
    public Mailer() {
        rb = ResourceBundle.getBundle("AttendanceManager");
        host = rb.getString("mailer_host");
        from = rb.getString("mailer_from");
    }

    public Mailer(String host, String from, String[] to, String subject, String bodyText) {
        this.host = host;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.bodyText = bodyText;
    }

    public String getHost() {
        return host;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String[] getTo() {
        return to;
    }

    /**
     * to must be non-null here. Each address is followed by a newline and seven spaces, so
     * {"a","b"} gives "a\n       b\n       ", indenting later addresses in the toString output.
     */
    public String getToElements() {
        String toElements = "";
        for (int i = 0; i < to.length; i++) {
            toElements += to[i] + "\n       ";
        }
        return toElements;
    }

    public byte[] getMailAttachment() {
        return byteArray;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    /**
     * Wraps a single address in a one-element array, replacing any earlier recipients.
     */
    public void setTo(String to) {
        String tempStringArray[] = new String[1];
        tempStringArray[0] = to;
        this.to = tempStringArray;
    }

    /**
     * The scalar fields are overwritten on every call, while each successfully built part is
     * appended to attachments.
     */
    public void addMailAttachment(byte[] byteArray, String mimeType, String filename) {
        this.byteArray = byteArray;
        this.mimeType = mimeType;
        this.filename = filename;
        //Agregamos el adjunto
        MimeBodyPart attachBodyPart = new MimeBodyPart();
        try {
            // ByteArrayDataSource makes the given bytes, typed with mimeType, the content of the
            // part.
            attachBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(byteArray, mimeType)));
            attachBodyPart.setFileName(filename);
            attachBodyPart.setHeader("MIME-Version", "1.0");
            attachBodyPart.setHeader("Content-Transfer-Encoding", "base64");
            attachments.add(attachBodyPart);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false for null and for any address that InternetAddress cannot parse or validate;
     * sendMail does not call this before sending.
     */
    public boolean isValidEmailAddress(String address) {
        if (address == null) {
            return false;
        }
        boolean result = true;
        try {
            InternetAddress emailAddr = new InternetAddress(address);
            emailAddr.validate();
        } catch (AddressException ex) {
            result = false;
        }
        return result;
    }

    public String toString() {
        String str = "Mail Properties: \n"
                + " * host: " + getHost()
                + "\n * from: " + from
                + "\n * to: " + getToElements()
                + "\n * subject: " + getSubject()
                + "\n * body: " + getBodyText();
        // Attachment details appear only when at least one part was queued, and they describe the
        // last one added.
        if (!attachments.isEmpty()) {
            str += "\n * mimeType: " + getMimeType()
                    + "\n * filename: " + getFilename();
        }
        return str;
    }

    public boolean sendMail() {
        boolean status = false;
        // All five fields must be non-null; otherwise nothing is sent and false is returned.
        if ((getHost() != null) && (getFrom() != null) && (getTo() != null) && (getSubject() != null) && (getBodyText() != null)) {
            try {
                // These are JVM-wide system properties, so they affect the whole process, not just
                // this message.
                System.setProperty("file.encoding", "UTF-8");
                System.setProperty("mail.mime.charset", "UTF-8");
                
                // Get system properties
                Properties props = System.getProperties();

                // Setup mail server
                props.put("mail.smtp.host", getHost());

                // Get session
                Session session = Session.getDefaultInstance(props, null);

                //Define message
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(getFrom()));

                // Every entry of to becomes a TO recipient; a string InternetAddress cannot parse
                // throws, which the catch below logs.
                setAddress(message, getTo(), Message.RecipientType.TO);

                message.setSubject(getSubject());

                //Crear un objeto multiparte
                Multipart multipart = new MimeMultipart();

                // create the message part
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                // Sets the text with a UTF-8 charset; the Content-Type header set after it
                // restates the same type.
                messageBodyPart.setText(getBodyText(), "UTF-8");
                //fill message
                messageBodyPart.setHeader("MIME-Version", "1.0");
                messageBodyPart.setHeader("Content-Type", "text/plain; charset=UTF-8");
                // The body is added first, so it is the first part, and attachments follow in the
                // order they were queued.
                multipart.addBodyPart(messageBodyPart);

                //Iterar y agregar los adjuntos
                if (attachments != null) {
                    Iterator<MimeBodyPart> itr = attachments.iterator();
                    while (itr.hasNext()) {
                        MimeBodyPart mbp = itr.next();
                        multipart.addBodyPart(mbp);
                    }
                }

                message.setSentDate(new Date());
                
                // Put parts in message
                message.setContent(multipart);
                // saveChanges updates headers derived from the content, such as Content-Type,
                // before the message is sent.
                message.saveChanges();

                // Send message
                Transport.send(message);
                Logger.log("Mailer() Mail SENDED: " + this.toString());
                // Reached only when Transport.send returns without throwing.
                status = true;
            } catch (Exception e) {
                Logger.log("Mailer() Mail NOT SENDED\n" + this.toString());
                System.out.println("Mailer() Mail NOT SENDED\n" + this.toString());
                System.out.println("\n--Exception handling in Mailer.java");
                e.printStackTrace();
                System.out.println();
                
                // Walks the exception chain through getNextException, printing the invalid,
                // valid-unsent and valid-sent addresses of each SendFailedException; the loop ends
                // at the first exception that is not a MessagingException or when the chain runs
                // out.
                Exception ex = e;
                do {
                    if (ex instanceof SendFailedException) {
                        SendFailedException sfex = (SendFailedException) ex;
                        Address[] invalid = sfex.getInvalidAddresses();
                        if (invalid != null) {
                            System.out.println("    ** Invalid Addresses");
                            for (int i = 0; i < invalid.length; i++) {
                                System.out.println("         " + invalid[i]);
                            }
                        }
                        Address[] validUnsent = sfex.getValidUnsentAddresses();
                        if (validUnsent != null) {
                            System.out.println("    ** ValidUnsent Addresses");
                            for (int i = 0; i < validUnsent.length; i++) {
                                System.out.println("         " + validUnsent[i]);
                            }
                        }
                        Address[] validSent = sfex.getValidSentAddresses();
                        if (validSent != null) {
                            System.out.println("    ** ValidSent Addresses");
                            for (int i = 0; i < validSent.length; i++) {
                                System.out.println("         " + validSent[i]);
                            }
                        }
                    }
                    System.out.println();
                    if (ex instanceof MessagingException) {
                        ex = ((MessagingException) ex).getNextException();
                    } else {
                        ex = null;
                    }
                } while (ex != null);

            }
        } else {
            Logger.log("Mailer() ERROR:\n Mail can't be sended without a host, from adress, to adress, subject or bodytext");
            status = false;
        }
        return status;

    }

    /**
     * Converts each string to an InternetAddress and sets them all as recipients of the given
     * type; a null array leaves that type unset, and a bad string throws before any recipient is
     * set.
     */
    private void setAddress(Message message, String[] sAddressArray, Message.RecipientType type) throws Exception {
        if (sAddressArray != null) {
            InternetAddress[] addressTo = new InternetAddress[sAddressArray.length];
            for (int i = 0; i < sAddressArray.length; i++) {
                addressTo[i] = new InternetAddress(sAddressArray[i]);
            }
            message.setRecipients(type, addressTo);
        }
    }
}
