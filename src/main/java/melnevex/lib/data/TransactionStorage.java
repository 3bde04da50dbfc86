package melnevex.lib.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps a pending operator transaction ("msisdn.purchaseCode") on disk until the server has
 * answered its redeem call, so an unanswered one is not lost.
 */
public class TransactionStorage {

	private static final TransactionStorage INSTANCE = new TransactionStorage();

	public static TransactionStorage getIntant() {
		return INSTANCE;
	}

	/**
	 * Writes the transaction to dir/&lt;transaction&gt;.trans (creating dir) and returns that file.
	 */
	public File save(File dir, String transaction) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, transaction + ".trans");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(transaction.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
}
