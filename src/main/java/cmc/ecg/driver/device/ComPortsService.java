package cmc.ecg.driver.device;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.fazecast.jSerialComm.SerialPort;
import org.springframework.stereotype.Service;

@Service
public class ComPortsService {
    /**
     * Index into the port list of the previous call. It may be past the end once ports vanish.
     */
    private int nextIndex = 0;

    public List<String> getAllPorts() {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).collect(Collectors.toList());
    }

    /**
     * Returns the next present port on each call, round the list; null when there is none.
     */
    public synchronized String nextPort() {
        final List<String> ports = getAllPorts();
        if (ports.isEmpty()) {
            return null;
        }
        // Wrapped here because the list may have shrunk since the last call. For example, index 3
        // with 2 ports gives port 1.
        nextIndex = nextIndex % ports.size();
        return ports.get(nextIndex++);
    }
}
