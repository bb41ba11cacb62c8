/*
 * Read-only content provider that exposes one value, the bridge's fingerprint, as a single-column
 * cursor on the /identity path; inserts, deletes and updates all throw SecurityException.
 */
package lt.dortevia.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public final class ConnectionIdentityProvider extends ContentProvider {
	@Override public boolean onCreate() { return true; }

	@Override public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Any other path, selection or sort order is rejected, and a projection must be null or
		// exactly {"fingerprint"}.
		if (!"/identity".equals(uri.getPath()) || selection != null || selectionArgs != null ||
				sortOrder != null) throw new IllegalArgumentException("Unsupported identity query");
		if (projection != null && (projection.length != 1 || !"fingerprint".equals(projection[0])))
			throw new IllegalArgumentException("Only fingerprint is public");
		MatrixCursor cursor = new MatrixCursor(new String[]{"fingerprint"});
		BridgeService service = BridgeService.instance;
		// The row appears only while the bridge is listening with a 64-character lowercase-hex
		// fingerprint; otherwise the cursor is empty, not null.
		if (service != null && service.listening &&
				service.fingerprint.matches("[0-9a-f]{64}")) cursor.addRow(new Object[]{service.fingerprint});
		return cursor;
	}

	@Override public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.phonebridger.identity";
	}
	@Override public Uri insert(Uri uri, ContentValues values) {
		throw new SecurityException("Read only");
	}
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SecurityException("Read only");
	}
	@Override public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) { throw new SecurityException("Read only"); }
}
