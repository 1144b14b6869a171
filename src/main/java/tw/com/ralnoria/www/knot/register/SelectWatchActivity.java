/*
 * A single-entry chooser. The product row only passes the caller's extras on to ConnectActivity,
 * so whoever opened this screen decides which flow is running: a change of watch or registration.
 */
package tw.com.ralnoria.www.knot.register;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import tw.com.ralnoria.www.knot.R;

/**
 * Shows the watch to pair ("ProductC", the Knot by default). A tap opens ConnectActivity with the
 * extras this screen was given: fromHelp1 from ChangeWatchActivity, userId and fromRegister from
 * registration.
 */
public class SelectWatchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_watch);

        TextView textViewProduct = (TextView) findViewById(R.id.textViewProduct);
        // The label comes from the ProductC preference, and is "Knot" when that was never stored.
        textViewProduct.setText(getSharedPreferences("SPECTRE", MODE_PRIVATE).getString("ProductC", "Knot"));

        findViewById(R.id.relativeLayoutProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectWatchActivity.this, ConnectActivity.class);
                // The bundle is copied as a whole, so every extra the caller set reaches
                // ConnectActivity unchanged.
                intent.putExtras(getIntent().getExtras());
                startActivity(intent);
            }
        });
        // Back only finishes, since nothing was stored on this screen.
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(typeface);
        textViewProduct.setTypeface(typeface);
    }
}
