/*
 * Describes an image by numeric code and system code, with a relative path built from the
 * IMAGE_PATH pattern. Constructing from a system fills these in; for a WFRDBSystem, the image
 * bytes are read from the database and written under WFRConfig.dir() when the file is missing. The
 * hash of the File object is kept when the file exists. The int-only constructor records just the
 * code and leaves the path and system code empty.
 */
package wfr.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class WFRImage implements Serializable {

	private static final long serialVersionUID = 1565941894096126233L;
	private static final String IMAGE_FOLDER = "images/images_{0}";
	private static final String IMAGE_PATH = "images/images_{0}/IMG_{1}.gif";

	private int code;
	/**
	 * Comes from File.hashCode, which depends on the path, not the file's contents. It stays 0
	 * when no file exists.
	 */
	private int hashCode;
	private String mainImage = "";
	private String sysCode = "";

	public int getCode() {
		return this.code;
	}

	public String getSystem() {
		return this.sysCode;
	}

	@Override
	public String toString() {
		return this.mainImage;
	}

	public int getImageHashCode() {
		return this.getImageHashCode(false);
	}

	/**
	 * Math.abs leaves Integer.MIN_VALUE negative.
	 */
	public int getImageHashCode(boolean abs) {
		if (abs) {
			return Math.abs(this.hashCode);
		} else {
			return this.hashCode;
		}
	}

	public WFRImage(int code) {
		this.code = code;
	}

	public static String getImageFolder(String sysCode) {
		return Functions.formatMessage(IMAGE_FOLDER, sysCode);
	}

	/**
	 * When the query returns no row, create is skipped, so code stays 0 and the path stays empty.
	 */
	public WFRImage(WFRSystem system, DBConnection db, String mainSQL) throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""),mainSQL);
			if (rs.next()) {
				this.create(system, db, rs.getInt(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	public static String getImagePath(String sysCode, String imgCode) {
		return Functions.formatMessage(IMAGE_PATH, sysCode, imgCode);
	}

	private void writeFile(DBConnection db) throws Exception {
		File f = new File(WFRConfig.dir() + a.a("") + this.mainImage);
		// An existing file is never rewritten, and code 0 never queries the database.
		if (!f.exists() && this.code != 0) {
			f.getParentFile().mkdirs();
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(a.a(""), this.code);
				if (rs.next()) {
					OutputStream os = new FileOutputStream(f);
					try {
						byte[] buffer = rs.getBytes(a.a(""));
						os.write(buffer, 0, buffer.length);
					} finally {
						if (os != null) {
							os.close();
						}
					}
				}
			} finally {
				DBConnection.close(rs);
			}
		}
	}

	/**
	 * The path is set before writeFile runs, because writeFile builds its target file from
	 * mainImage.
	 */
	private void create(WFRSystem system, DBConnection db, int code) throws Exception {
		this.code = code;
		this.sysCode = system.getCode();
		this.mainImage = Functions.formatMessage(IMAGE_PATH, this.sysCode, code);
		if (system instanceof WFRDBSystem) {
			this.writeFile(db);
		}
		File f = new File(WFRConfig.dir() + a.a("") + this.mainImage);
		if (f.exists()) {
			this.hashCode = f.hashCode();
		}
	}

	public String getMainImage() {
		return this.mainImage;
	}

	public WFRImage(WFRSystem system, DBConnection db, int code) throws Exception {
		this.create(system, db, code);
	}

}
