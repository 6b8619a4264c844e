/*
 * Serial connection that pairs the port's fixed options with a processor. After the base connect,
 * it writes a fixed six-byte command, but only if comPort is not null.
 */
package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortConnection;

public class UcardConnection extends ComPortConnection {

  public UcardConnection(String port, Boolean sendSignal) {
    super(new UcardComPortOptions(port), new UcardDataProcessor(sendSignal));
  }

  @Override
  public void connect() {
    super.connect();
    if (comPort != null) {
      comPort.writeBytes(new byte[]{0x7e, -126, 0x38, 3, 11, 14}, 6);
    }
  }
}
