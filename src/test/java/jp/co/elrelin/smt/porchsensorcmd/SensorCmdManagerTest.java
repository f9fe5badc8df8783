/*
 * Checks the JSON command list that SensorCmdManager builds from a request naming the pressed
 * sensor, its button, and each sensor's on/off and link state. The helpers build the request JSON
 * by string concatenation, and fastjson parses the answer back. The tests compare the order of
 * messageId values and a few fields of single commands. Malformed requests must raise
 * ParameterWrongException.
 */
package jp.co.elrelin.smt.porchsensorcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The command list that the sensor library plans for a press on a sensor's on/off or link button. */
public class SensorCmdManagerTest {

    /**
     * When links or groups is null, its key is left out of the object entirely rather than written
     * as an empty array. links is inserted as is, so the addresses must already be quoted.
     */
    private static String sensor(String addr, boolean on, boolean linkOn, String links, String groups) {
        return "{\"sensorAddr\":\"" + addr + "\",\"sensorOnOff\":" + on + ",\"sensorLinkOnOff\":" + linkOn
                + (links == null ? "" : ",\"linkSensors\":[" + links + "]")
                + (groups == null ? "" : ",\"linkGroupNumbs\":[" + groups + "]") + "}";
    }

    /**
     * With no sensors, sensorsStatus is written as an empty array, which the third refused request
     * relies on.
     */
    private static String request(String control, int btn, String... sensors) {
        return "{\"controlSensorAddr\":\"" + control + "\",\"controlBtn\":" + btn
                + ",\"sensorsStatus\":[" + String.join(",", sensors) + "]}";
    }

    /**
     * Keeps the commands' order, so the assertions check both which commands were planned and
     * their sequence.
     */
    private static List<String> ids(JSONArray cmds) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < cmds.size(); i++) {
            ids.add(cmds.getJSONObject(i).getString("messageId"));
        }
        return ids;
    }

    @Test
    public void sensorSwitchedOffAlsoSwitchesItsLinkOff() throws Exception {
        String json = new SensorCmdManager().getSensorCmdListJsonString(request("AAAAAAAAAAAA", 1,
                sensor("AAAAAAAAAAAA", true, true, "\"BBBBBBBBBBBB\"", "3"),
                sensor("BBBBBBBBBBBB", true, true, "\"AAAAAAAAAAAA\"", null)));
        JSONArray cmds = JSON.parseArray(json);
        // Button 1 on sensor A, which is on with its link on, gives six commands. The fourth (A6)
        // names A and B, and the fifth (85) is addressed to the linked sensor B.
        assertEquals(List.of("84", "85", "87", "A6", "85", "A6"), ids(cmds));
        assertFalse(cmds.getJSONObject(0).getBooleanValue("onOff"));
        assertEquals("8B", cmds.getJSONObject(1).getString("checkMessageId"));
        assertEquals(3, cmds.getJSONObject(2).getIntValue("groupNumb"));
        assertEquals("AAAAAAAAAAAA", cmds.getJSONObject(3).getString("sensorA"));
        assertEquals("BBBBBBBBBBBB", cmds.getJSONObject(3).getString("sensorB"));
        assertEquals("BBBBBBBBBBBB", cmds.getJSONObject(4).getString("sensorAddr"));
    }

    @Test
    public void linkSwitchedOnFirstSwitchesItsSensorOn() throws Exception {
        String json = new SensorCmdManager().getSensorCmdListJsonString(request("AAAAAAAAAAAA", 2,
                sensor("AAAAAAAAAAAA", false, false, null, "1")));
        JSONArray cmds = JSON.parseArray(json);
        // Button 2 on a sensor that is off: the first two commands carry onOff true, and with no
        // linked sensor no A6 command appears.
        assertEquals(List.of("84", "85", "86", "8D", "87"), ids(cmds));
        assertTrue(cmds.getJSONObject(0).getBooleanValue("onOff"));
        assertTrue(cmds.getJSONObject(1).getBooleanValue("onOff"));
    }

    @Test
    public void wrongParametersAreRefused() {
        // The three requests fail for different reasons: button 3, a control address missing from
        // sensorsStatus, and an empty sensorsStatus.
        String[] wrong = {
                request("AAAAAAAAAAAA", 3, sensor("AAAAAAAAAAAA", true, false, null, null)),
                request("CCCCCCCCCCCC", 1, sensor("AAAAAAAAAAAA", true, false, null, null)),
                request("AAAAAAAAAAAA", 1),
        };
        for (String json : wrong) {
            try {
                new SensorCmdManager().getSensorCmdListJsonString(json);
                // This line is reached only if the call returned, so an accepted request fails the
                // test and the message shows its JSON.
                fail("accepted " + json);
            } catch (ParameterWrongException expected) {
                // refused
            }
        }
    }
}
