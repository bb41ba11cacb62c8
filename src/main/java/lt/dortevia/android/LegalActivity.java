/*
 * Builds the licenses screen in code. A toolbar whose back icon finishes the activity sits above a
 * scroll view holding one selectable text view. The text is an intro string followed by three raw
 * license resources, read as UTF-8.
 */
package lt.dortevia.android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import insets.InsetsListener;

public final class LegalActivity extends AppCompatActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drawing behind the system bars is enabled here. The InsetsListener on root, plus
		// requestApplyInsets after setContentView, supply the insets that keep content clear of
		// the bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getColor(R.color.surface));
		ViewCompat.setOnApplyWindowInsetsListener(root, new InsetsListener(5));
		Toolbar toolbar = new MaterialToolbar(this, null);
		toolbar.setTitle(R.string.licenses);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(view -> finish());
		root.addView(toolbar);
		ScrollView scroll = new ScrollView(this);
		// Zero height with weight 1 lets the scroll view take all the height left below the
		// toolbar.
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		TextView text = new TextView(this);
		text.setTextAppearance(R.style.TextAppearance_Material3_BodyMedium);
		text.setTextColor(getColor(R.color.on_surface));
		text.setTextIsSelectable(true);
		// Converts 24 dp to pixels, e.g. 72 px at density 3.0.
		int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		scroll.addView(text);
		StringBuilder licenses = new StringBuilder(getString(R.string.licenses_intro));
		for (int resource : new int[]{R.raw.apache_2_0, R.raw.lucide_license, R.raw.inter_ofl}) {
			try (InputStream input = getResources().openRawResource(resource);
					ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				// Copies each resource in 4 KB chunks until read returns -1; a resource that fails
				// to read is left out, and the others still appear.
				for (int read; (read = input.read(buffer)) != -1; output.write(buffer, 0, read));
				licenses.append("\n\n").append(new String(output.toByteArray(), StandardCharsets.UTF_8));
			} catch (IOException ignored) {}
		}
		text.setText(licenses.toString());
		setContentView(root);
		ViewCompat.requestApplyInsets(root);
	}
}
