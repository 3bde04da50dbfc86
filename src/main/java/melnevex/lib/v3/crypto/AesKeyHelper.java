package melnevex.lib.v3.crypto;

/**
 * Holds the machine id that a session's AES keys are tied to.
 */
public class AesKeyHelper {

    private String machineId;

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
}
