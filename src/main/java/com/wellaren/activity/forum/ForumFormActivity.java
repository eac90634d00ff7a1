package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.global.one.world.news.R;
import com.wellaren.context.ApplicationContext;

import app.core.api.ApiResponse;
import app.core.support.AsyncTaskBase;
import app.core.util.Logger;

/**
 * A plain form for one forum call (ARG_MODULE_ID): an empty field is refused with a message; the
 * call runs off the main thread; success returns result code 1, a refusal shows the server's
 * message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText[] fields;

    /**
     * The hint of each field, in order.
     */
    public abstract int[] getFieldHints();

    public abstract int getSubmitText();

    /**
     * Sends the field values. Runs off the main thread.
     */
    public abstract ApiResponse.ActionResult submit(String[] values) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout form = (LinearLayout) findViewById(R.id.form);
        int[] hints = getFieldHints();
        fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            form.addView(fields[i], i);
        }
        Button submitButton = (Button) findViewById(R.id.submit);
        submitButton.setText(getSubmitText());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public final void send() {
        final String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString();
            if (values[i].trim().isEmpty()) {
                Toast.makeText(this, getString(R.string.field_empty, fields[i].getHint()), Toast.LENGTH_LONG).show();
                return;
            }
        }
        new AsyncTaskBase<Void, Void, ApiResponse.ActionResult>() {
            @Override
            public ApiResponse.ActionResult doInBackground(Void... params) {
                try {
                    return submit(values);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResponse.ActionResult result) {
                if (result != null && result.success) {
                    setResult(1);
                    finish();
                } else if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumFormActivity.this, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
