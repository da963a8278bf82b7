/*
 * Writes two responses through a CGI object, drawing data from the inherited probe. One reports
 * the probe's controller information as plain text. The other emits an HTML form that sends an
 * alarm's severity, source, suppression key, subsystem and message by GET to /nimbus/alarm/create.
 */
package inc.morsecode.probes.http_gateway;

import java.io.IOException;

public class Gateway extends Endpoint
{
  public void GET_env(CGI cgi) throws IOException
  {
    cgi.setContentType("text/plain");
    // A failure becomes text in the response body, so the caller still gets a reply naming the
    // exception and its message.
    try
    {
      cgi.println(probe.updateControllerInfo());
    } catch (Exception x)
    {
      cgi.println(x + ": " + x.getMessage());
    }
  }

  public void GET_alarmui(CGI cgi) throws IOException
  {
    cgi.setContentType("text/html");
    cgi.println("<form method='GET' action='/nimbus/alarm/create'>");
    cgi.println("<table>");

    cgi.println("<tr><td style='text-align:right'><strong>Severity</strong></td>");
    cgi.println("<td><select name='severity'>");
    // Kept parallel with displays: index i gives option value values[i] and label displays[i], so
    // index 5 pairs "clear" with "0 Clear".
    String[] values =
        { "info", "warn", "minor", "major", "critical", "clear" };
    String[] displays =
        { "1 Information", "2 Warning", "3 Minor", "4 Major", "5 Critical",
         "0 Clear" };
    for (int i = 0; i < values.length; i++)
      cgi.println("<option value='" + values[i] + "'>" + displays[i]
          + "</option>");
    cgi.println("</select></td></tr>");

    cgi.println("<tr><td style='text-align:right'><strong>Source</strong></td>");
    // Source and subsystem start filled with the probe's current values, while the suppression key
    // defaults to alarm/manual.
    cgi.println("<td><input type='text' size='40' maxlength='64' name='source' value='"
        + probe.getSource() + "'>");
    cgi.println("</td></tr>");

    cgi.println("<tr><td style='text-align:right'><strong>Suppression Key</strong></td>");
    cgi.println("<td><input type='text' size='40' maxlength='64' name='supp_key' value='alarm/manual'>");
    cgi.println("</td></tr>");

    cgi.println("<tr><td style='text-align:right'><strong>Subsystem</strong></td>");
    cgi.println("<td><input type='text' size='20' maxlength='16' name='subsystem' value='"
        + probe.getSubsystemId() + "'>");
    cgi.println("</td></tr>");

    cgi.println("<tr><td style='text-align:right'><strong>Message</strong></td>");
    cgi.println("<td><input type='text' size='40' maxlength='200' name='message' value=''>");
    cgi.println("</td></tr>");

    cgi.println("<tr><td style='text-align:right'><strong>&nbsp;</strong></td>");
    cgi.println("<td><input type='submit' value='Send Alarm'>");
    cgi.println("</td></tr>");

    cgi.println("</table>");
    cgi.println("</form>");
  }

  /**
   * No setup is done here.
   */
  @Override
  public void init()
  {
  }

}
