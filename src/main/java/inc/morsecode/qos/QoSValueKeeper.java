package inc.morsecode.qos;

import com.nimsoft.nimbus.NimException;
import com.nimsoft.nimbus.NimQoS;

import inc.morsecode.NDS;
import inc.morsecode.http_gateway.endpoints.QoSDefinition;

import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * The class <code>QoSValueKeeper</code> keeps the recent values of one QoS
 * source/target pair and sets the calculated value on the NimQoS object.
 *
 */
public class QoSValueKeeper
{
  public static class Keys
  {
    final static String source = "source";
    final static String target = "target";
  }

  private QoSDefinition definition; // the definition what this QoS is all about
                                    // :-)
  private NimQoS qos; // the object to send the qos with ;-)
  private long lastUsed = 0; // quick way to check if qos is used, if not close
                             // it after a nice timeout ;-)
  private NDS data; // keep it here for later use ;-)

  private ArrayList<Double> history; // the data history, so only 5 cycles are
                                     // kept ;-)

  /**
   * Constructor to define the QoS to keep a value for.
   * 
   * @param definition the QoS definition to keep the value for
   * @param source the source, intended to be the ip address of the device to
   *        measure QoS for
   * @param target the target, intended to be the ip address or identifier of
   *        the target being measured for QoS
   */
  public QoSValueKeeper(QoSDefinition definition, String source,
      String target)
  {
    this.definition = definition;
    this.data =
        new NDS(definition.getName() + ":" + source + ":" + target);
    this.history = new ArrayList<Double>();

    this.data.set(Keys.source, source);
    this.data.set(Keys.target, target);
  }

  /**
   * Get the definition used by this QoSValueKeeper
   * 
   * @return the definition
   */
  public QoSDefinition getDefinition()
  {
    return definition;
  }

  /**
   * Emit the next sample value.
   * 
   * @return the NimQoS object that was used to send the data.
   * @throws NimException
   * @throws IOException
   */
  public NimQoS nextSample(double value) throws NimException, IOException
  {
    NimQoS qos = getQoS();
    return nextSample(qos, value);
  }

  /**
   * Emit the next sample value.
   * 
   * @return the NimQoS object that was used to send the data.
   * @throws NimException
   * @throws IOException
   */
  public NimQoS nextSample(long value) throws NimException, IOException
  {
    NimQoS qos = getQoS();
    return nextSample(qos, (double) value);
  }

  /**
   * Emit the next sample value.
   * 
   * @return the NimQoS object that was used to send the data.
   * @throws NimException
   * @throws IOException
   */
  public NimQoS nextSample(int value) throws NimException, IOException
  {
    NimQoS qos = getQoS();
    return nextSample(qos, (double) value);
  }

  /**
   * Emit the next sample value.
   * 
   * @return the NimQoS object that was used to send the data.
   * @throws NimException
   * @throws IOException
   */
  public NimQoS nextSample(boolean value) throws NimException, IOException
  {
    NimQoS qos = getQoS();
    // true is sent as 1.0, false as 0.0.
    return nextSample(qos, value ? 1.0 : 0.0);
  }

  /**
   * Emit the next sample value in the required way (absolute, delta,
   * delta/samplerate)
   * 
   * @param value the value to keep the QoS data for.
   * @return the next sample to be used in emission.
   * @throws NimException
   */
  public NimQoS nextSample(NimQoS result, Double value) throws NimException
  {
    // setValue must run before the add: it compares against the last history entry, and adding
    // first would make every delta zero.
    setValue(result, value);
    history.add(value); // internal history data remains the provided value
                        // set!!!
    if (history.size() == 1)
      return result;

    // History holds at most the five latest raw values; the oldest is dropped first.
    while (history.size() > 5)
      // keep it low for now
      history.remove(0);

    return result;
  }

  /**
   * Set the value on the provided result
   * 
   * @param result - the NimQoS result to set the correct value for
   * @param value - the double value to set on the NimQoS object
   * @throws NimException
   */
  public void setValue(NimQoS result, Double value) throws NimException
  {
    // On the first sample last equals value, so every delta type emits 0.
    Double last = value;
    if (history.size() != 0)
      last = history.get(history.size() - 1);

    double v = value;

    // Type names match case-insensitively; any unknown type emits the raw value.
    if ("counter".equalsIgnoreCase(definition.getCalculationType()))
    {
      // Counter differences below zero, as after a reset, are clamped to 0, while delta keeps the
      // sign: last 100, value 40 gives counter 0 but delta -60.
      v = value - last;
      v = v < 0 ? 0 : v;
      result.setValue(v);
    }
    else if ("delta".equalsIgnoreCase(definition.getCalculationType()))
    {
      result.setValue(value - last);
    }
    else if ("counter/s".equalsIgnoreCase(definition.getCalculationType()))
    {
      v = value - last;
      v = v < 0 ? 0 : v;
      // Per-second rate over the samplerate: 100 to 160 with samplerate 30 gives 2.0.
      result.setValue(v / definition.getSamplerate());
    }
    else if ("delta/s".equalsIgnoreCase(definition.getCalculationType()))
      result.setValue((value - last) / definition.getSamplerate());
    else
    {
      result.setValue(value);
    }

    // closeIfIdle measures idleness from this timestamp.
    lastUsed = System.currentTimeMillis();
  }

  /**
   * Internal access for data actions
   * 
   * @throws IOException
   */
  private NimQoS getQoS() throws NimException, IOException
  {
    // Created lazily, and again after closeIfIdle has closed it.
    if (qos == null)
    {
      qos = definition.getQoS(getSource());
      qos.setTarget(getTarget());
      return qos;
    }
    return qos;
  }

  /**
   * Close the qos object when it has not been used for 5 seconds.
   */
  public void closeIfIdle()
  {
    // Closes once 5000 ms or more have passed since the last setValue; the next sample reopens it.
    if (qos != null)
      if (System.currentTimeMillis() - lastUsed < 5000)
        return; // still in use
      else
      {
        qos.close();
        qos = null;
      }
  }

  /**
   * Get the current source of the value keeper
   * 
   * @return the source
   */
  public String getSource()
  {
    return data.get(Keys.source);
  }

  /**
   * Get the current target of the value keeper
   * 
   * @return the target
   */
  public String getTarget()
  {
    return data.get(Keys.target);
  }
}
