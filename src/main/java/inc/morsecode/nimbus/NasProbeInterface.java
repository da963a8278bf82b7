/*
 * Sends commands to a probe at a given address and converts between NDS and PDS: each call builds
 * its arguments as an NDS, sends them as a PDS, and wraps the PDS reply in a new NDS. The
 * constructor sends one test command and then opens a fresh request that _status and get_info
 * reuse. get_all_alarms uses its own request on the same address and calls get_alarms once for
 * each severity from 1 to 5. It merges the results into one NDS and then closes its request.
 */
package inc.morsecode.nimbus;

import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimRequest;
import com.nimsoft.nimbus.PDS;

import inc.morsecode.NDS;

public class NasProbeInterface
{

  private String address;

  NimRequest nas;

  public
    NasProbeInterface(String address) throws NimException
  {
    this.address = address;
    // Any NimException from this test send leaves the constructor, so an unreachable address fails
    // construction. The reply is discarded, and the request is closed and recreated before later
    // calls use it.
    nas = new NimRequest(address, "_command", new PDS());
    // test connection
    NDS.create(nas.send()); // currently not used, we just continue
    nas.close();
    nas = new NimRequest(address, "_command", new PDS());
  }

  public void
    script_run(String name, String profile)
  {

  }

  public NDS
    _status(int level)
    throws NimException
  {
    NDS nds = new NDS();
    nds.set("detail", level);
    // Uses the shared request opened at the end of the constructor.
    PDS response = nas.send("_status", nds.toPDS());
    nds = NDS.create(response);
    return nds;
  }

  public NDS
    get_info(int level, boolean showAll)
    throws NimException
  {
    NDS nds = new NDS();
    nds.set("detail", level);
    nds.set("show_all", showAll);
    PDS response = nas.send("get_info", nds.toPDS());
    nds = NDS.create(response);
    return nds;
  }

  public NDS
    get_all_alarms(String origin, String hostname, String source,
        String subsystem, String assignedTo) throws NimException
  {
    NimRequest nas = new NimRequest(this.nas.getNimbusAddress(), "get_alarms");
    NDS response = new NDS(), alarms;
    int alarmNumber = 0;

    alarms =
        get_alarms(nas, true, origin, hostname, source, 1, subsystem, assignedTo);
    for (NDS alarm : alarms)
    {
      // Names are a running index across every severity. For example, 3 alarms at severity 1 and 2
      // at severity 2 are named 0 to 4.
      alarm.setName(alarmNumber++);
      response.add(alarm);
    }

    alarms =
        get_alarms(nas, true, origin, hostname, source, 2, subsystem, assignedTo);
    for (NDS alarm : alarms)
    {
      alarm.setName(alarmNumber++);
      response.add(alarm);
    }

    alarms =
        get_alarms(nas, true, origin, hostname, source, 3, subsystem, assignedTo);
    for (NDS alarm : alarms)
    {
      alarm.setName(alarmNumber++);
      response.add(alarm);
    }

    alarms =
        get_alarms(nas, true, origin, hostname, source, 4, subsystem, assignedTo);
    for (NDS alarm : alarms)
    {
      alarm.setName(alarmNumber++);
      response.add(alarm);
    }

    alarms =
        get_alarms(nas, true, origin, hostname, source, 5, subsystem, assignedTo);
    for (NDS alarm : alarms)
    {
      alarm.setName(alarmNumber++);
      response.add(alarm);
    }

    nas.close();
    return response;
  }

  public NDS
    get_alarms(NimRequest nas, boolean showAll, String origin,
        String hostname, String source, int severity, String subsystem,
        String assignedTo) throws NimException
  {
    NDS nds = new NDS();
    nds.set("show_all", showAll);
    nds.set("severity", severity);
    // Null or empty filter values are left out of the request entirely.
    if (origin != null && !"".equals(origin))
      nds.set("origin", origin);
    if (hostname != null && !"".equals(hostname))
      nds.set("hostname", hostname);
    if (source != null && !"".equals(source))
      nds.set("source", source);
    if (subsystem != null && !"".equals(subsystem))
      nds.set("subsystem", subsystem);
    if (assignedTo != null && !"".equals(assignedTo))
      nds.set("assigned_to", assignedTo);

    PDS filter = nds.toPDS();
    try
    {
      PDS pds = nas.send("get_alarms", filter);
      nds = NDS.create(pds);
      return nds;
    } catch (NimException nx)
    {
      switch (nx.getCode())
      {
      // Code 4 is printed and turned into an empty NDS, so the caller goes on with the next
      // severity. Any other code is rethrown.
      case 4:
        System.out.println(nx.getMessage());
        return new NDS();
      default:
        throw nx;
      }

    }
  }

}
