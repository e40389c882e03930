/*
 * Stand-in for the outside GBA emulator, a whole engine that is not rebuilt: it loads the ROM named
 * by its intent's Uri and shows the file's name and size in bytes. It emulates nothing.
 */
package eu.codlab.game.gameba.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class EmulatorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		TextView view = new TextView(this);
		try (InputStream is = getContentResolver().openInputStream(uri)) {
			byte[] rom = is.readAllBytes();
			view.setText(uri.getLastPathSegment() + "\n" + rom.length + " 字节");
		} catch (IOException e) {
			view.setText(e.toString());
		}
		setContentView(view);
	}
}
