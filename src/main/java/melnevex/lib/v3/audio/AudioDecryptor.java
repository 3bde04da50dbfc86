/*
 * Decrypts an AES/ECB file on a background thread while another component may still be writing it,
 * and passes each decrypted 1024-byte chunk to the registered DecryptListener objects. The
 * constructor builds the key by XOR of two Base64 parts and prepares the cipher. start then
 * launches decryptTask. That task reads the file passed as destination from the saved position and
 * waits for more bytes until the given player.download.AudioDownloader reports isComplete. It ends
 * by calling onStopped, onCompleted or onError on each listener. stop and setPosition let a caller
 * pause decryption and later resume it at a chunk boundary.
 */
package melnevex.lib.v3.audio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import melnevex.lib.Base64Decoder;

public class AudioDecryptor {

    protected SecretKeySpec skeySpec;
    protected String key;
    protected Cipher cipher;
    protected Thread thread;
    private FileInputStream inputStream;
    private long byteCount = 0;
    /**
     * ECB without padding decrypts each 16-byte block on its own, which is what lets decryption
     * restart at any block-aligned offset.
     */
    protected String transformation = "AES/ECB/NoPadding";
    private int bufferSize = 256;
    /**
     * Bytes per decrypt call; 1024 is 64 blocks of 16, so every full chunk is a valid NoPadding
     * input.
     */
    private int chunkSize = 1024;
    private int blockLength = 16;
    protected String keyPartA = "";
    protected String keyPartB = "";
    protected boolean initialized = false;
    private boolean stopRequested = false;
    private long position = 0;
    private ArrayList<DecryptListener> listeners = new ArrayList<DecryptListener>();
    private File encryptFile, encryptedFile;
    private boolean running = false;
    private boolean complete = false;
    private final melnevex.lib.v3.audio.player.download.AudioDownloader player;

    public AudioDecryptor(String keyPartA, String keyPartB, File source, File destination, melnevex.lib.v3.audio.player.download.AudioDownloader player) {
        this.keyPartA = keyPartA;
        this.keyPartB = keyPartB;
        this.encryptFile = source;
        this.encryptedFile = destination;
        this.player = player;
        initCipher();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    private void notifyFinished() {
        for (DecryptListener listener : listeners) {
            listener.onStopped();
        }
    }

    /**
     * used to generate key
     */
    public boolean initCipher() {
        // Runs once: after a success, initialized stays true and later calls return it without
        // rebuilding the cipher.
        if (!initialized) {
            try {
                byte[] A = Base64Decoder.decode(keyPartA);
                byte[] B = Base64Decoder.decode(keyPartB);

                // The key length follows keyPartA. keyPartB must be at least as long, or indexing
                // throws. The result must be 16, 24 or 32 bytes for AES, or init throws. In either
                // case the catch leaves initialized false.
                byte[] keyBytes = new byte[A.length];
                for (int i = 0; i < keyBytes.length; i++) {
                    keyBytes[i] = (byte) (A[i] ^ B[i]);
                }

                this.key = Base64Decoder.encode(keyBytes);
                skeySpec = new SecretKeySpec(keyBytes, "AES");

                cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                encryptedFile.createNewFile();
                initialized = true;
            } catch (Exception e) {
                initialized = false;
                e.printStackTrace();
            }
        }
        return initialized;
    }

    /**
     * performs the decryption
     */
    public void start() {
        // Guarded only by the running flag, which this class changes only through setRunning, so
        // repeated calls each spawn a new thread unless a caller sets it.
        if (!isRunning()) {
            this.stopRequested = false;
            this.thread = new Thread(decryptTask);
            this.thread.start();
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Cipher getCipher() {
        return cipher;
    }

    public void addListener(DecryptListener listener) {
        this.listeners.add(listener);
    }

    public boolean removeListener(DecryptListener listener) {
        return this.listeners.remove(listener);
    }

    public void notifyCompleted() {
        for (DecryptListener listener : listeners) {
            listener.onCompleted();
        }
    }

    /**
     * sets the position for resume from where we stopped
     *
     * @param position seek position
     */
    public void setPosition(long position) {
        this.position = position;
    }

    public long getPosition() {
        return this.position;
    }

    /**
     * Listeners get the chunk before position advances. ECB without padding keeps the length, so
     * position equals the encrypted bytes consumed, and a later start with that position skips
     * exactly what was already delivered.
     */
    public void onData(byte[] chunk) {
        // send events
        for (DecryptListener listener : listeners) {
            listener.onData(chunk);
        }
        this.position += chunk.length;
    }

    public void notifyError() {
        // An exception from a listener is swallowed so it cannot escape the decrypt thread, though
        // listeners after it in the list are not called.
        try {
            for (DecryptListener listener : listeners) {
                listener.onError();
            }
        } catch (Exception e) {

        }
    }


    /**
     * decryption task as instance of runnable
     */
    private Runnable decryptTask = new Runnable() {

        @Override
        public void run() {
            try {
                Log.d("LYu.ObAudioCryto", "mRunnale Decrypt");
                long skipByteCount = 0;
                AudioDecryptor.this.bufferSize = AudioDecryptor.this.chunkSize;
                AudioDecryptor.this.stopRequested = false;
                // Resume point: for example, position 4096 skips four full chunks, and decryption
                // continues with the fifth.
                skipByteCount = position;
                Log.d("LYu.ObAudioCryto", "mRunnale Decrypt skipByteCount at : " + skipByteCount);
                Log.d("LYu.ObAudioCryto", "mRunnale Decrypt mEncryptFile length is : " + encryptedFile.length());
                if (!encryptedFile.exists()) {
                    encryptedFile.createNewFile();
                }
                inputStream = new FileInputStream(encryptedFile);// skip byte count
                inputStream.skip(skipByteCount);
                byte[] buffer = new byte[chunkSize];
                byte[] decrypted;
                int totalRead = 0;
                int read = 0;
                // Reads fill the buffer from totalRead onward, so short reads accumulate. The loop
                // keeps going past end-of-file while the downloader is incomplete, so the file is
                // followed as it grows. It ends only at end-of-file after the download completes,
                // or on a stop.
                while (((read = inputStream.read(buffer, totalRead, buffer.length - totalRead)) > -1) || !player.isComplete()) {
                    // At end-of-file, with more data still expected, the task polls every two
                    // seconds and checks for a stop first so that a stop request ends the wait.
                    if (read == -1) {
                        if (stopRequested) {
                            break;
                        }
                        Thread.sleep(2000);
                        continue;
                    }
                    totalRead += read;

                    // Only complete 1024-byte chunks are decrypted; a partial chunk stays in the
                    // buffer and waits for later reads.
                    if (totalRead == chunkSize) {
                        decrypted = cipher.doFinal(buffer);
                        onData(decrypted);
                        totalRead = 0;
                    }
                    if (stopRequested) {
                        break;
                    }
                }
                // The leftover tail, for example 48 bytes after the last full chunk, is decrypted
                // only once the download is complete. Under NoPadding its length must be a
                // multiple of 16, or doFinal throws and listeners get onError.
                if (player.isComplete() && totalRead > 0) {
                    byte[] alter = Arrays.copyOf(buffer, totalRead);
                    decrypted = cipher.doFinal(alter);
                    onData(decrypted);
                }
                inputStream.close();
                // A requested stop reports onStopped; a natural end reports onCompleted.
                if (stopRequested) {
                    notifyFinished();
                } else {
                    notifyCompleted();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
    };


    /**
     * stops the running thread and decryption
     */
    public void stop() {
        // Only sets a flag, which the thread notices after its current read or its current
        // two-second sleep.
        this.stopRequested = true;
    }
}
