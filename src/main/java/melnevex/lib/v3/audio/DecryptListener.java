/*
 * Receives decrypted chunks and the end state from AudioDecryptor's worker thread.
 */
package melnevex.lib.v3.audio;

public interface DecryptListener {

    public void onStopped();
    public void onCompleted();
    public void onError();
    public void onData(byte[] data);
}
