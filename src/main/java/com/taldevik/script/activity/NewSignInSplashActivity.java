/*
 * Offers account creation, sign-in and the privacy policy from a start screen, finishing itself
 * before opening either account screen so it is not left beneath them; the sign-in screen starts
 * it again on back. The privacy page opens 200 ms after its tap.
 */
package com.taldevik.script.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.taldevik.script.R;

public class NewSignInSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_signin_splash_new);
        findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(getApplicationContext(), NewCreateAccountActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(getApplicationContext(), NewSignInActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse("https://m.scriptwriter.example/mobileprivacy.html"));
                        startActivity(intent);
                    }
                }, 200);
            }
        });

    }

    /**
     * Empty, so the back button has no effect on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Reports up as handled with no other action.
     */
    @Override
    public boolean onSupportNavigateUp() {
        return true;
    }
}
