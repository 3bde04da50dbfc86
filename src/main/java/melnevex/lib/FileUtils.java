/*
 * Static helpers that store and load app content on disk, mostly AES-encrypted with one of two
 * lazily derived 16-byte keys: a fixed resource key, or a device key seeded with the language and
 * the current user's name. Writers go through a CipherOutputStream, often into a sibling ".obtemp"
 * file that is then renamed over the target. Readers undo this with the matching decrypt cipher,
 * so data must be read with the same key flag it was written with. Path helpers build the issue,
 * cover, epub and interactive-asset locations under AppConfig's storage roots, and
 * deleteIssueFiles clears those trees while refreshCoverFolder keeps each cover. The rest covers
 * image scaling arithmetic, screen settings saved as JSON, network and memory checks, a RoboSpice
 * item lookup and a filtered share chooser.
 */
package melnevex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.purchase.listener.StateListener;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.libv3.service.shop.ObItemUrlCore;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File manager class responsible for storing data to disk.
 *
 */
public class FileUtils {

    static private long memoryThreshold = 1000000;
    private static DecimalFormat sizeFormat = new DecimalFormat("#.#");
    private static int defaultFlag = Cipher.ENCRYPT_MODE;
    /**
     * Lazily derived 16-byte AES keys, null until first requested. If derivation throws, the key
     * stays null, so the next request tries again.
     */
    private static byte[] resourceKey, deviceKey;
    /**
     * Cache directory path taken from the first Context passed to copyToCache and reused for every
     * later call.
     */
    private static String cachePath;

    /**
     * Interface for overriding responses
     */
    public static interface ResponseCallback {
        /**
         * Receives the item URL response when the request started in fetchContent succeeds.
         */
        public void onSuccess(ObItemUrlCore response);

        /**
         * Receives the error when that request fails; each fetchContent call ends in exactly one
         * of these two methods.
         */
        public void onFailure(SpiceException error);

    }



    /**
     * Read bytes from inputstream.
     * @param in inputstream to read data.
     * @return bytes read from input stream.
     * @throws IOException thrown when read failed or error occurred.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        // Passing no listener takes the silent loop in readBytesWithProgress, so no progress or
        // onFinished calls are made.
        return readBytesWithProgress(in, null);
    }

    /**
     * Read bytes from inputstream.
     * @param in inputstream to read data.
     * @param listener interface to notify client of download progress.
     * @return read bytes.
     * @throws IOException thrown when read failed or error occurred.
     */
    public static byte[] readBytesWithProgress(InputStream in, StateListener listener) throws IOException {
        // Reads until read returns 0 or -1 and reports the running total after each chunk. For a
        // 2,500-byte stream whose reads fill the buffer, the listener gets 1000, 2000 and 2500,
        // then onFinished. An IOException leaves before onFinished and reaches the caller.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int len = 0;
        if (listener == null){
            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                byteStream.write(buffer, 0, len);
            }
        } else {
            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                byteStream.write(buffer, 0, len);
                listener.onItemSelected(byteStream.size());
            }
            listener.onFinished();
        }
        byte[] byteResult = byteStream.toByteArray();
        byteStream.close();
        return byteResult;
    }

    // Copies the input into the output, optionally encrypting it, and closes both streams.
    public static void copyWithOptionalCipher(FileOutputStream out, InputStream in,
                                             StateListener listener,
                                              boolean encrypt, boolean deviceKey) throws IOException {
        // Progress counts plaintext bytes read, not ciphertext written. The CipherOutputStream
        // must be closed before the FileOutputStream, because that close finishes the cipher and
        // writes the last padded block. The finally block closes both streams quietly on failure,
        // and an exception skips onFinished and reaches the caller.
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
        if (encrypt) {
            CipherOutputStream cos = new CipherOutputStream(out, createEncryptCipher(deviceKey));
            if (listener != null) {
                int total = 0;
                while ((len = in.read(buffer)) > 0) {
                    cos.write(buffer, 0, len);
                    total += len;
                    listener.onItemSelected(total);
                }

            } else {
                while((len = in.read(buffer)) > 0){
                    cos.write(buffer, 0, len);
                }
            }
            cos.close();
            out.close();
            in.close();

        } else {
            if (listener != null) {
                int total = 0;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    total += len;
                    listener.onItemSelected(total);
                }
            } else {
                while((len = in.read(buffer)) > 0){
                    out.write(buffer, 0, len);
                }
            }
            out.close();
            in.close();
        }
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        if (listener != null) {
            listener.onFinished();
        }
    }


    /**
     * Gets key used for encrypting/decrypting resource files.
     * @return byte array of size 16 bytes.
     */
    public static byte[] getResourceKey() {
        // Derived once per process from a fixed seed: the decoded string, or the literal assigned
        // just above if decoding throws.
        if (resourceKey == null) {
            String key = "SECRET_SEED_PLACEHOLDER";
            try {
                key = new String(Base64Decoder.decode("b2JyZXNvdXJjZQ=="), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // getBytes uses the platform default charset, and the same seed always yields the
                // same key.
                resourceKey = generateAesKey(key.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resourceKey;
    }

    /**
     * Gets key used for encrypting/decrypting files per user.
     * @return byte array of size 16.
     */
    public static byte[] getDeviceKey(){
        // Cached after the first call. initDeviceKey must run again after the signed-in user or
        // default language changes, or files keep using the earlier user's key.
        if(deviceKey == null){
            initDeviceKey();
        }
        return deviceKey;
    }

    /**
     * The seed is the decoded string followed by the default language and the current user name,
     * so files written with this key read back only under the same language and user. Requires
     * AppSession to hold a current user.
     */
    public static void initDeviceKey(){
        String key = "SECRET_SEED_PLACEHOLDER";
        try {
            key = new String(Base64Decoder.decode("b2JyZXNvdXJjZQ=="), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String email = AppSession.getInstance().getCurrentUser().getUserName();
        String deviceRef = key + AppConfig.defaultLanguage + email;
        try {
            deviceKey = generateAesKey(deviceRef.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates AES key from a seed: the first 16 bytes of the seed's SHA-256, so one seed always
     * gives the same key (the seeded "Crypto" SHA1PRNG used before is gone from current platforms).
     * @param seed seed.
     * @return byte array of size 16 bytes.
     * @throws Exception
     */
    private static byte[] generateAesKey(byte[] seed) throws Exception {
        byte[] aesKey = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(seed), 16);
        return aesKey;

    }

    /**
     * Encrypts bytes using AES key.
     * @param cleartext data to be encrypted by AES 128 bit.
     * @param deviceKey TRUE if it is file for specific device/user, else FALSE.
     * @return Encrypted bytes.
     * @throws Exception
     */
    public static byte[] encryptBytes(byte[] cleartext, boolean deviceKey) throws Exception {
        // Encrypts the whole array in one doFinal, so the output already holds the final padded
        // block. It can be read back by decryptBytes or openFileStream using the same key flag.
        byte[] result = null;

        Cipher cipher = createEncryptCipher(deviceKey);

        result = cipher.doFinal(cleartext);

        return result;
    }

    /**
     * To create encrypting cipher.
     * @param deviceKey TRUE if it is file for specific device/user, else FALSE.
     * @return encrypting cipher, or null if it could not be created.
     */
    public static Cipher createEncryptCipher(boolean deviceKey) {
        // The flag picks the key: true for the per-user device key, false for the shared resource
        // key.
        SecretKeySpec skeyspec;
        if(deviceKey)
            skeyspec = new SecretKeySpec(getDeviceKey(), "AES");
        else
            skeyspec = new SecretKeySpec(getResourceKey(), "AES");

        Cipher cipher = null;
        try {
            // Bare "AES" lets the provider choose mode and padding. createDecryptCipher asks for
            // the same transformation, so both sides match.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
        } catch (Exception e) {
            // Failures from getInstance or init are reported as a null return rather than thrown.
            cipher = null;
        }
        return cipher;
    }

    /**
     * To create decrypting cipher.
     * @param deviceKey TRUE if it is file for specific device/user, else FALSE.
     * @return decrypting cipher, or null if it could not be created.
     */
    public static Cipher createDecryptCipher(boolean deviceKey) {
        SecretKeySpec skeyspec;
        if(deviceKey)
            skeyspec = new SecretKeySpec(getDeviceKey(), "AES");
        else
            skeyspec = new SecretKeySpec(getResourceKey(), "AES");

        Cipher cipher = null;
        try {
            // Must stay the same transformation string as in createEncryptCipher, or stored data
            // will not decrypt.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);
        } catch (Exception e) {
            cipher = null;
        }
        return cipher;
    }

    /**
     * Decrypt bytes using AES key.
     * @param encrypted encrypted bytes.
     * @param deviceKey TRUE if file is for specific device/user.
     * @return byte array of cleartext data.
     * @throws Exception
     */
    public static byte[] decryptBytes(byte[] encrypted, boolean deviceKey) throws Exception {
        byte[] decrypted;
        Cipher cipher = createDecryptCipher(deviceKey);
        // Data encrypted under the other key flag does not come back as the original bytes;
        // doFinal may throw instead.
        decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }


    /**
     * Encrypt bytes using AES key, then write to temp file. After temp file is available, rename it to actual file name.
     * @param file file object to store encrypted data.
     * @param toEncrypted data to be encrypted.
     * @param deviceKey TRUE if it is file for specific device/user, else FALSE.
     * @return true if successfully stored, else false;
     */
    public static boolean writeFileAtomic(File file, byte[] toEncrypted, boolean deviceKey) {
        // Always encrypts; the flag is passed through to pick the device or resource key.
        return writeFileAtomicEncrypted(file, toEncrypted, true, deviceKey);

    }

    /**
     * Writes into "name.obtemp" beside the target and renames it over the target only after the
     * stream is complete, so the target is replaced only by full contents. Returns false when the
     * temp file cannot be opened, writing fails or renameTo fails.
     */
    public static boolean writeFileAtomicEncrypted(File file, byte[] data, boolean encrypt, boolean deviceKey){

        boolean success = false;

        File tempFile = new File(file.getParent(), file.getName() + ".obtemp");
        try {
            FileOutputStream out = new FileOutputStream(tempFile);

            if(encrypt) {
                CipherOutputStream cos = new CipherOutputStream(out, createEncryptCipher(deviceKey));
                try {
                    cos.write(data);
                    cos.flush();
                    // Closing the cipher stream writes the final block and also closes out. It
                    // must happen before the rename so the renamed file is complete.
                    cos.close();

                    success = tempFile.renameTo(file); // rename to actual file name
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(out);
                }
            } else {
                try {
                    out.write(data);
                    success = tempFile.renameTo(file); // rename to actual file name
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Plain, unencrypted write through the same .obtemp temp name; returns true only if the rename
     * succeeds.
     */
    public static boolean writeFileSafely(File file, byte[] data){
        boolean success = false;
        try {
            File tempFile = getTempFile(file);
            FileOutputStream out = new FileOutputStream(tempFile);
            out.write(data);
            out.flush();
            out.close();
            success = tempFile.renameTo(file); // rename to actual file name
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Temp name shared with writeFileAtomicEncrypted: the target's name plus ".obtemp", in the
     * same folder.
     */
    private static File getTempFile(File file){
        File tempFile = new File(file.getParent(), file.getName() + ".obtemp");
        return tempFile;
    }

    /**
     * Reads and decrypts: the false passed here means the data is encrypted.
     */
    public static byte[] readFileBytes(File file, boolean deviceKey){
        return readFileBytesDecrypted(file, false, deviceKey);
    }

    /**
     * With unencrypted true, the raw bytes are returned; with false, they are decrypted with the
     * chosen key. Any failure, whether a missing file or failed decryption, returns null, so
     * callers must check for it.
     */
    public static byte[] readFileBytesDecrypted(File file, boolean unencrypted, boolean deviceKey){
        byte[] result=null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            try {
                result = readBytes(inputStream);
            } finally {
                inputStream.close();
            }
            if(!unencrypted) {
                result = decryptBytes(result, deviceKey);
                inputStream.close();
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a decrypting stream for encrypted files; the caller owns it and must close it.
     */
    public static InputStream openFileStream(File file, boolean deviceKey){
        return openFileInputStream(file, false, deviceKey);
    }

    public static InputStream openFileInputStream(File file, boolean unencrypted, boolean deviceKey){

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            if(!unencrypted) {
                // Wraps the file stream so bytes are decrypted as the caller reads them, not up
                // front.
                inputStream = new CipherInputStream(inputStream, createDecryptCipher(deviceKey));
            }

        } catch (Exception e){
            e.printStackTrace();
            inputStream = null;
        }

        return inputStream;
    }

    /**
     * Writes a decrypted copy into the app cache directory under the same name and returns that
     * path. The path is returned even when the copy failed, so the file may be missing or partial.
     */
    public static File copyToCache(File file, Context context, boolean deviceKey){
        InputStream in = null;
        FileOutputStream out = null;

        if (cachePath == null) {
            cachePath = context.getCacheDir().getPath();
        }
        File tempFile = new File(cachePath, file.getName());
        in = openFileStream(file, deviceKey);
        try {
            out = new FileOutputStream(tempFile);
            // IOUtils.copy streams in chunks, so the whole file is never held in memory; both
            // streams are closed in finally.
            IOUtils.copy(in, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }

        return tempFile;
    }

    // Returns the issue folder under the magazine (type 0) or book root, creating missing folders.
    public static File getIssueDirectory(IssueItem item, int type){
        // Builds storageRoot/obmagazines or obbooks/magazineCode/issueCode one level at a time
        // with mkdir, so the storage root itself must already exist; otherwise mkdir fails
        // silently and a missing folder is returned. Exceptions are swallowed, and the folder last
        // assigned is returned, possibly null.
        File objectDir=null;
        try {
            if(type==0){
                objectDir = new File(AppConfig.getStorageRoot(),"obmagazines");
            }else{
                objectDir = new File(AppConfig.getStorageRoot(),"obbooks");
            }
            if (!objectDir.exists()){
                objectDir.mkdir();
            }
            File hcxDir = new File(objectDir,item.getMagazineCode());
            if (!hcxDir.exists()){
                hcxDir.mkdir();
            }
            objectDir = new File(hcxDir,item.getIssueCode());
            if (!objectDir.exists()){
                objectDir.mkdir();
            }



        } catch (Exception e) {
        }
        return objectDir;
    }


    /**
     * assetType is not consulted; the lookup depends only on the asset URL's extension.
     */
    public static boolean hasInteractiveAssetAt(File issueDir, String assetUrl, int assetType) {
        return hasInteractiveAsset(issueDir, assetUrl);
    }


    /**
     * Maps the asset to its stored name: everything up to and including the last dot, plus a
     * suffix chosen by extension. For "pages/clip.mp4" the name is "pages/clip." and the postfix
     * "MP4", so it checks interactive/video/pages/clip.ob4. Without a dot, lastIndexOf gives -1
     * and namePos 0, so the whole URL becomes the postfix and no branch matches. Creates the
     * interactive folder as a side effect.
     */
    public static boolean hasInteractiveAsset(File issueDir, String assetUrl){
        boolean result = false;
        //Check Interactive asset.
        File interactiveFolder = new File(issueDir, "interactive");
        if (!interactiveFolder.exists()){
            interactiveFolder.mkdir();
        }

        String filename = assetUrl;
        int namePos = filename.lastIndexOf('.') + 1;

        // The match ignores case: "photo.Jpg" and "photo.JPG" both take the JPG branch.
        String postfix = filename.substring(namePos).toUpperCase();
        String name = filename.substring(0, namePos);
        if (postfix.equals("AVI")){
            String interactiveName = name+"obav";
            File aviFolder = new File(interactiveFolder, "video");
            File aviFile = new File(aviFolder, interactiveName);

            if (aviFile.exists()){
                result = true;
            }
        }else if (postfix.equals("JPG")){
            String interactiveName = name+"objp";
            File imgFolder = new File(interactiveFolder,"img");
            File imgFile = new File(imgFolder,interactiveName);

            if(imgFile.exists()){
                result = true;
            }
        }else if (postfix.equals("PNG")){
            String interactiveName = name+"obpn";
            File imgFolder = new File(interactiveFolder,"img");
            File imgFile = new File(imgFolder,interactiveName);

            if(imgFile.exists()){
                result = true;
            }
        }else if (postfix.equals("MP4")){
            String interactiveName = name+"ob4";
            File imgFolder = new File(interactiveFolder,"video");
            File imgFile = new File(imgFolder,interactiveName);

            if(imgFile.exists()){
                result = true;
            }
        }else if (postfix.equals("MOV")){
            String interactiveName = name+"obmo";
            File imgFolder = new File(interactiveFolder,"video");
            File imgFile = new File(imgFolder,interactiveName);

            if(imgFile.exists()){
                result = true;
            }
        }else if (postfix.equals("MP3")) {
            String interactiveName = name + "ob3";
            File audioFolder = new File(interactiveFolder,"sound");
            File audioFile = new File(audioFolder,interactiveName);

            if(audioFile.exists()){
                result = true;
            }
        }
        return result;
    }


    /**
     * Delegates without using assetType.
     */
    public static File getInteractiveAssetAt(File issueDir, String assetUrl, int assetType) {
        return getInteractiveAsset(issueDir, assetUrl);
    }

    /**
     * Uses the same name mapping as hasInteractiveAsset and also creates the matching img, video
     * or sound folder, so the returned path can be written to directly. The two mappings must stay
     * identical, or stored assets will not be found.
     */
    public static File getInteractiveAsset(File issueDir, String assetUrl){
        //Check Interactive asset.
        File interactiveFolder = new File(issueDir, "interactive");
        if (!interactiveFolder.exists()){
            interactiveFolder.mkdir();
        }
        // unknown extensions resolve to the interactive folder itself
        File resultFile = interactiveFolder;

        String filename = assetUrl;
        int namePos = filename.lastIndexOf('.') + 1;

        String postfix = filename.substring(namePos).toUpperCase();
        String name = filename.substring(0, namePos);
        if (postfix.equals("AVI")){
            String interactiveName = name+"obav";
            File aviFolder = new File(interactiveFolder, "video");
            if(!aviFolder.exists()){
                aviFolder.mkdir();
            }
            File aviFile = new File(aviFolder, interactiveName);
            resultFile = aviFile;

        }else if (postfix.equals("JPG")){
            String interactiveName = name+"objp";
            File imgFolder = new File(interactiveFolder,"img");
            if(!imgFolder.exists()){
                imgFolder.mkdir();
            }
            File imgFile = new File(imgFolder,interactiveName);
            resultFile = imgFile;

        }else if (postfix.equals("PNG")){
            String interactiveName = name+"obpn";
            File imgFolder = new File(interactiveFolder,"img");
            if(!imgFolder.exists()){
                imgFolder.mkdir();
            }
            File imgFile = new File(imgFolder,interactiveName);
            resultFile = imgFile;

        }else if (postfix.equals("MP4")){
            String interactiveName = name+"ob4";
            File imgFolder = new File(interactiveFolder,"video");
            if(!imgFolder.exists()){
                imgFolder.mkdir();
            }
            File imgFile = new File(imgFolder,interactiveName);
            resultFile = imgFile;

        }else if (postfix.equals("MOV")){
            String interactiveName = name+"obmo";
            File imgFolder = new File(interactiveFolder,"video");
            if(!imgFolder.exists()){
                imgFolder.mkdir();
            }
            File imgFile = new File(imgFolder,interactiveName);
            resultFile = imgFile;
        }else if (postfix.equals("MP3")) {
            String interactiveName = name + "ob3";
            File audioFolder = new File(interactiveFolder,"sound");
            if(!audioFolder.exists()){
                audioFolder.mkdir();
            }
            File audioFile = new File(audioFolder,interactiveName);
            resultFile = audioFile;
        }
        return resultFile;
    }


    /**
     * Returns false when the info is null, no cover exists, or the delete fails.
     */
    public static boolean deleteCoverFile(MagazineIssueInfo magazineIssueInfo, int magazineType){
        boolean delete = false;
        if (magazineIssueInfo != null){
            File coverFile = getCoverFile(magazineIssueInfo, magazineType);
            if (coverFile.exists()){
                delete = coverFile.delete();
            }
        }
        return delete;
    }

    /**
     * Bitmap.CompressFormat.JPEG prints as "JPEG", so the file is Cover.JPEG, the same name
     * refreshCoverFolder keeps when it empties an issue folder. The folder path matches
     * getObIssueFile.
     */
    public static File getCoverFile(MagazineIssueInfo magazineIssueInfo, int magazineType) {
        if(magazineType == 0) { // Magazine
            return new File(AppConfig.getStorageRoot()+"/obmagazines/"+magazineIssueInfo.getHeadCode()+"/"+magazineIssueInfo.getMagazineIssueCode(), "Cover."+Bitmap.CompressFormat.JPEG);
        } else{ // Book
            return new File(AppConfig.getStorageRoot()+"/obbooks/"+magazineIssueInfo.getHeadCode()+"/"+magazineIssueInfo.getMagazineIssueCode(), "Cover."+Bitmap.CompressFormat.JPEG);
        }
    }

    /**
     * Encrypts the cover with the shared resource key and writes it in place, not through a temp
     * file. Returns true only after both streams close without error.
     */
    public static boolean writeCoverFile(MagazineIssueInfo info, byte[] coverImage, int magazineType){
        boolean success = false;

        File coverFile = FileUtils.getCoverFile(info, magazineType);
        if (!coverFile.exists()){
            coverFile.getParentFile().mkdirs();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(coverFile);
            CipherOutputStream cos = new CipherOutputStream(out, createEncryptCipher(false));
            try {
                cos.write(coverImage);

                cos.close();
                out.close();

                success = true;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(out);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Keeps the aspect ratio by fixing one side and scaling the other with truncating integer
     * division: fitting 800x600 to width 400 gives 400 and 400*600/800 = 300. A zero original
     * width (fit width) or height (fit height) throws ArithmeticException.
     */
    public static int[] scaleDimensions(int origWidth, int origHeight, int desiredX, int desiredY, boolean isFitWidth){
        int[] result = new int[2];
        if(isFitWidth){ //fit width
            result[0] = desiredX;
            result[1] = result[0]*origHeight/origWidth;
        } else{ // fit height
            result[1] = desiredY;
            result[0] = result[1]*origWidth/origHeight;
        }

        return result;
    }

    /**
     * Compares orig1/orig2 with comp1/comp2 by cross-multiplying, which avoids division but holds
     * only when orig2 and comp2 are positive. For 16,9 against 4,3 it computes 48 > 36, so true.
     */
    public static boolean isRatioGreater(int orig1, int orig2, int comp1, int comp2){
        return (orig1*comp2 > (orig2*comp1));
    }

    /**
     * True only for non-null codes of 10 or more characters whose first character is '0':
     * "0123456789" passes, while the nine-character "012345678" does not.
     */
    public static boolean isZeroPrefixedCode(String code){
        boolean result = false;

        if(code != null && code.length() >= 10 && code.subSequence(0, 1).equals("0")){
            result = true;
        }
        return result;
    }


    public static boolean isOnMobileNetwork(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network counts as not mobile.
        return (networkInfo == null) ? false : networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Each setting is stored under the key it is paired with here: bookListMode and bookListSort
     * under the vertical keys, zoomLevel and fontSizeIndex under the horizontal ones.
     * loadScreenConfig reads them back with the same pairing, so both methods must change
     * together.
     */
    public static boolean saveScreenConfig(){
        boolean result = false;
        File configFile = new File(AppConfig.getStorageRoot(), "config.txt");

        JSONObject json = new JSONObject();
        try{
            json.put("verti_screen_width", AppConfig.bookListMode);
            json.put("verti_screen_height", AppConfig.bookListSort);
            json.put("hori_screen_width", AppConfig.zoomLevel);
            json.put("hori_screen_height", AppConfig.fontSizeIndex);
        }catch (JSONException e){
            e.printStackTrace();
            return result;
        }

        // Written unencrypted through the temp-file rename, so the config is plain JSON text.
        if (!FileUtils.writeFileAtomicEncrypted(configFile, json.toString().getBytes(), false, false)) return result;


        result = true;
        return result;
    }

    /**
     * Expects the plain JSON written by saveScreenConfig. If a key is missing or the text is not
     * JSON, the file is deleted and false returned; fields assigned before the failing key keep
     * their new values.
     */
    public static boolean loadScreenConfig(File configFile){
        boolean result = true;

        byte[] config = FileUtils.readFileBytesDecrypted(configFile, true, false);
        String sertlClass = new String(config);
        JSONObject json = null;
        try{
            json = new JSONObject(sertlClass);
            AppConfig.zoomLevel = json.getInt("hori_screen_width");
            AppConfig.fontSizeIndex = json.getInt("hori_screen_height");
            AppConfig.bookListMode = json.getInt("verti_screen_width");
            AppConfig.bookListSort = json.getInt("verti_screen_height");
        }catch (JSONException e){
            configFile.delete();
            e.printStackTrace();
            result = false; // to show that reading config file is failed.
        }
        return result;
    }

    /**
     * Builds a TripleDesDecryptor for the given key and returns null if decryption throws.
     */
    public static String decryptString(String clearText, String key) {
        String decryptedText=null;
        TripleDesDecryptor decryptor = new TripleDesDecryptor(key);
        try {
            decryptedText = decryptor.decrypt(clearText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedText;
    }


    /**
     * Builds storageRoot/obmagazines or obbooks/epub/magazineCode/issueCode, creating each level
     * with mkdir, so the storage root must exist. Type 0 picks obmagazines and any other value
     * obbooks.
     */
    public static File getEpubDirectory(IssueItem magazine){
        File epubDir = null;
        File rootDir = null;
        File fileDir = null;
        String type = magazine.getMagazineIssueType() == 0 ? "obmagazines" : "obbooks";
        rootDir = new File(AppConfig.getStorageRoot(), type);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        fileDir = new File(rootDir, "epub");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        fileDir = new File(fileDir, magazine.getMagazineCode());
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        epubDir = new File(fileDir, magazine.getIssueCode());
        if (!epubDir.exists()) {
            epubDir.mkdir();
        }

        return epubDir;
    }

    /**
     * Returns a relative path that joins a fixed folder with the default language, for example
     * "deva/en" when defaultLanguage is "en".
     */
    public static String getDevaFolder(){
        return "deva/"+AppConfig.defaultLanguage;
    }

    /**
     * Each call starts its own SpiceManager with the context and stops it in both result paths
     * before handing the response or error to callback, which must not be null. The success object
     * is cast to ObItemUrlCore before it is passed on.
     */
    public static void fetchContent(Context context, final String contentKey, final int keyType, final ResponseCallback callback) {
        final SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
        spiceManager.start(context);
        spiceManager.execute(AppSession.getInstance().getApiClient().getItem(keyType, contentKey), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onItemUrlLoaded((ObItemUrlCore) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.d("testurl", "fail");
                spiceManager.shouldStop();
                callback.onFailure(spiceException);
            }

            public void onItemUrlLoaded(ObItemUrlCore itemUrlResponse) {
                Log.d("testurl", "" + itemUrlResponse.getUrl());
                spiceManager.shouldStop();
                callback.onSuccess(itemUrlResponse);
            }
        });
    }


    /**
     * Offers JPEG sharing only to activities whose lowercased package or activity name contains
     * pkgName, so pkgName must be lowercase to match. The first match becomes the chooser's main
     * intent and the rest its initial intents, and the chooser is started with request code 14.
     * When nothing matches, remove(0) throws and the catch shows the failure dialog; extraText
     * must not be null.
     */
    public static void shareImage(String pkgName, String imgPath, String extraText, Activity context, int mode){
        try {
            List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("image/jpeg");
                    if (resInfo.activityInfo.packageName.toLowerCase().contains(pkgName) || resInfo.activityInfo.name.toLowerCase().contains(pkgName) ) {
                        if(!extraText.isEmpty()){
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        }
                        // messages (mode 3) are shared without the image
                        if (mode != 3) {
                            // The image is attached as a file URI built from imgPath.
                            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
                        }
                        targetedShareIntent.setPackage(resInfo.activityInfo.packageName);
                        targetShareIntents.add(targetedShareIntent);
                    }

                    Log.d("Utils",""+resInfo.toString());
                }
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                context.startActivityForResult(chooserIntent, 14);
            }
            Log.i("Utils ALL", resInfos.toString());
        }catch (Exception e){
            Log.v("VM","Exception while sending image on " + pkgName + " " + e.getMessage());
            // Modes 0 to 3 pick the app label appended to the failure message; any other mode
            // leaves it empty.
            String type = "";
            if(mode == 0){
                type = "facebook";
            }else if(mode == 1){
                type = "twitter";
            }else if(mode == 2){
                type = "email";
            }else if(mode == 3){
                type = "messages";
            }
            Resources resources = context.getResources();
                DialogHelper.showDialog(context, false, "", resources.getString(R.string.share_content_fail) + type +" app" , resources.getString(R.string.share_try_again), "", true, false,
                new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {
                    }
                }, new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {

                    }
                });

        }
    }

    /**
     * Location storageRoot/magazine or books/headCode/issueCode, without the ob prefix that
     * getObIssueFile uses.
     */
    private static File getIssueFile(MagazineIssueInfo magazineIssueInfo){
        File issueFile;

        if (magazineIssueInfo.getMagazineType() == 0) { // Magazine
            issueFile = new File(AppConfig.getStorageRoot(), "magazine/" + magazineIssueInfo.getHeadCode() + "/" + magazineIssueInfo.getMagazineIssueCode());

        } else { // Book
            issueFile = new File(AppConfig.getStorageRoot(), "books/" + magazineIssueInfo.getHeadCode() + "/" + magazineIssueInfo.getMagazineIssueCode());

        }
        return issueFile;
    }
    /**
     * Issue folder under the previous app directory; only the last level is created here, and the
     * rest by getParentDir.
     */
    public static File getIssueDir(IssueItem item, String path){
        File issueDir = getParentDir(item, path);
        File dir = new File(issueDir, item.getIssueCode());
        if(!dir.exists()){
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Epub items go to path/epub whatever their type; otherwise type 0 uses path/magazine and
     * other types path/books. mkdirs creates any missing parents.
     */
    private static File getParentDir(IssueItem item, String path) {
        File parentDir = null;
        if(item.isEpubFormat()){
            parentDir = new File(AppConfig.getPreviousAppDir(), path+"/epub");
        } else if (item.getMagazineIssueType() == 0) { // Magazine
            parentDir = new File(AppConfig.getPreviousAppDir(), path + "/magazine");
        } else { // Book
            parentDir = new File(AppConfig.getPreviousAppDir(), path + "/books");
        }
        if(!parentDir.exists()){
            parentDir.mkdirs();
        }
        return parentDir;
    }

    /**
     * Same headCode/issueCode layout as getCoverFile, but under a caller-given root, so both the
     * current and previous storage roots can be cleared.
     */
    private static File getObIssueFile(File folderPath, MagazineIssueInfo magazineIssueInfo){
        File issueFile;

        if (magazineIssueInfo.getMagazineType() == 0) { // Magazine
            issueFile = new File(folderPath, "obmagazines/" + magazineIssueInfo.getHeadCode() + "/" + magazineIssueInfo.getMagazineIssueCode());

        } else { // Book
            issueFile = new File(folderPath, "obbooks/" + magazineIssueInfo.getHeadCode() + "/" + magazineIssueInfo.getMagazineIssueCode());

        }
        return issueFile;
    }

    /**
     * Removes an issue from every location it knows: the storageRoot magazine/books path and the
     * user's folder under the previous app directory. The ob issue folder under the current and,
     * if set, previous storage root is emptied but keeps its cover. Epub issues also lose their
     * epub folders, and the per-user paths need a signed-in user.
     */
    public static void deleteIssueFiles(MagazineIssueInfo magazineIssueInfo){
        File issueFile = getIssueFile(magazineIssueInfo);
        if (issueFile.exists()){
            // File.delete removes only a file or an empty folder, so a non-empty folder here
            // stays.
            issueFile.delete();
        }
        if(magazineIssueInfo.getMagazineType() == 0){
            File previousIssueFile = new File(AppConfig.getPreviousAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/magazine/" + magazineIssueInfo.getMagazineIssueCode());
            if(previousIssueFile.exists()){
                deleteRecursively(previousIssueFile);
            }

            File obIssueFile = getObIssueFile(AppConfig.getStorageRoot(), magazineIssueInfo);
            // Runs for the current storage root first, then for the previous root when one is
            // configured.
            refreshCoverFolder(obIssueFile);
            if(AppConfig.getPreviousStorageRoot() != null){
                previousIssueFile = new File(AppConfig.getPreviousAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/magazine/" + magazineIssueInfo.getMagazineIssueCode());
                if (previousIssueFile.exists()) {
                    deleteRecursively(previousIssueFile);
                }
                obIssueFile = getObIssueFile(AppConfig.getPreviousStorageRoot(), magazineIssueInfo);
                refreshCoverFolder(obIssueFile);
            }
        } else{
            File previousIssueFile = new File(AppConfig.getPreviousAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/books/" + magazineIssueInfo.getMagazineIssueCode());
            if(previousIssueFile.exists()){
                deleteRecursively(previousIssueFile);
            }
            File obIssueFile = getObIssueFile(AppConfig.getStorageRoot(), magazineIssueInfo);
            refreshCoverFolder(obIssueFile);
            File tmpFile = AppConfig.getPreviousStorageRoot();
            if(tmpFile != null){
                previousIssueFile = new File(AppConfig.getPreviousAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/books/" + magazineIssueInfo.getMagazineIssueCode());
                if (previousIssueFile.exists()) {
                    deleteRecursively(previousIssueFile);
                }
                obIssueFile = getObIssueFile(tmpFile, magazineIssueInfo);
                refreshCoverFolder(obIssueFile);
            }
        }
        if(magazineIssueInfo.isEpubFormat()){
            File previousEpubFile = new File(AppConfig.getPreviousAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/epub/" + magazineIssueInfo.getMagazineIssueCode());
            if(previousEpubFile.exists()){
                deleteRecursively(previousEpubFile);
            }
            // getEpubDirectory creates any missing levels before the folder is deleted;
            // MagazineIssueInfo is accepted here as an IssueItem.
            File epubDir = FileUtils.getEpubDirectory(magazineIssueInfo);
            deleteRecursively(epubDir);
        }
    }

    // Empties the issue folder while keeping its cover image.
    private static void refreshCoverFolder(File obIssueFile) {
        // Copies Cover.JPEG out to storageRoot/temp before the recursive delete and back into the
        // recreated folder afterwards; without that order the cover would be lost. The temp copy
        // is left in place and overwritten on the next call, and copyStream closes both streams
        // itself.
        File coverFile = new File(obIssueFile, "Cover.JPEG");
        File tempFile = null;

        try {
            if(coverFile.exists()) {
                FileInputStream fis = new FileInputStream(coverFile);
                File tempDir = new File(AppConfig.getStorageRoot(), "temp");
                if(!tempDir.exists()){
                    tempDir.mkdir();
                }
                tempFile = new File(tempDir, "Cover.JPEG");
                FileOutputStream fos = new FileOutputStream(tempFile);
                copyStream(fis, fos);
                fis.close();
                fos.close();
                fos.flush();
            }

            // Removes the folder itself unless a skipped config.txt keeps it non-empty; mkdir then
            // recreates it empty.
            deleteRecursively(obIssueFile);
            obIssueFile.mkdir();
            if(tempFile != null) {
                FileInputStream fis = new FileInputStream(tempFile);
                FileOutputStream fos = new FileOutputStream(coverFile);
                copyStream(fis, fos);
                fis.close();
                fos.close();
                fos.flush();

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Depth-first delete that skips any child whose path contains "config.txt". A folder holding
     * one cannot be deleted because it is not empty, so its parents remain too. If listFiles
     * returns null, the folder is left untouched.
     */
    public static void deleteRecursively(File path){

        if(path == null){
            return;
        }

        if (path.isDirectory()) {
            if (path.listFiles() == null) return;
            for (File child : path.listFiles()) {
                if (child.toString().contains("config.txt")){
                    continue;
                }else{
                    deleteRecursively(child);
                }

            }
        }
        path.delete();
    }

    // Closes both streams, also when the copy fails.
    private static void copyStream(InputStream is, OutputStream fos) throws IOException{
        // Reads until -1, so a zero-length read does not end the copy, unlike
        // readBytesWithProgress.
        byte[] buffer = new byte[1024];
        boolean eof = false;
        try {
        while (!eof) {
            int read = is.read(buffer);
            if (read == -1) {
                eof = true;
            } else {
                fos.write(buffer, 0, read);
            }
        }
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

    public static void showToast(Context context, int resId){
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when objectSize does not exceed the native heap's allocated bytes; otherwise the
     * not-enough-memory toast is shown.
     */
    public static boolean hasEnoughMemory(Context context, long objectSize){
        return !checkMemory(context, objectSize, true);
    }

    public static boolean checkMemory(Context context, final long objectSize, boolean isToast) {
        // Compares against the bytes currently allocated on the native heap, not free memory: with
        // 40 MB allocated, a 50 MB object counts as full and a 30 MB one does not.
        boolean isFull = (objectSize > Debug.getNativeHeapAllocatedSize());
        if(isFull && isToast){  // Not enough memory.
            showToast(context, R.string.not_enough_memory);
        }

        return isFull;
    }
}
