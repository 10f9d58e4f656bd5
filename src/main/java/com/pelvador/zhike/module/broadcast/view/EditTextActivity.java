/*
 * Lets the user edit a broadcast title and returns it to the caller. The current title arrives in
 * the "text" extra, and a counter tracks the length as the user types. Save and the Back key both
 * go through closeActivity, which returns the trimmed text as "title" with RESULT_OK. An empty
 * title keeps the screen open with a toast, while the top back icon finishes without a result.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseActivity;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;

public class EditTextActivity extends BaseActivity {

    private EditText editText;

    private TextView tvNum;

    /**
     * The caller receives the edited title in onActivityResult under the given code.
     */
    public static void startActivityForResult(Activity context, String text, int code) {
        Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtra("text", text);
        context.startActivityForResult(intent, code);
    }

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_text);
    }

    @Override
    protected void initView() {
        editText = findViewById(R.id.edit_title);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        tvNum = findViewById(R.id.tv_num);
        String title = getIntent().getStringExtra("text");
        if (!TextUtils.isEmpty(title)){
            editText.setText(title);
            // The cursor goes to the end, and the counter starts at the untrimmed length. For
            // example, " ab " shows 4 until the first edit, after which the watcher shows the
            // trimmed length.
            editText.setSelection(title.length());
            tvNum.setText(String.valueOf(title.length()));
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tv_save).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                closeActivity();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts trimmed characters; a blank field clears the counter instead of showing
                // 0.
                String charData = editText.getText().toString().trim();
                if (TextUtils.isEmpty(charData)){
                    tvNum.setText(null);
                }else {
                    tvNum.setText("" + charData.length());
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and never finishes the screen directly; closeActivity decides whether
        // to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            closeActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        String title = editText.getText().toString().trim();
        // A blank title keeps the user here; otherwise the trimmed title is returned and the
        // screen closes.
        if (TextUtils.isEmpty(title)){
            baseShowToast("请输入活动标题");
        }else {
            Intent intent = new Intent();
            intent.putExtra("title", title);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
