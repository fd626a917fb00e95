/*
 * Login screen that sends either the typed credentials or a fixed demo account to the login
 * endpoint and opens Main on success. Each AsyncTask shows the progress bar first and calls
 * JsonParser.getJSONFromUrl off the UI thread. It then hands the result to cekResponse on the UI
 * thread. cekResponse saves the username and starts Main when the reply's message matches a fixed
 * text, and shows a failure toast otherwise.
 */
package com.telteza.ayotrack.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telteza.ayotrack.R;
import com.telteza.ayotrack.utils.JsonParser;
import com.telteza.ayotrack.utils.Spreferences;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoginActivity extends AppCompatActivity{

	EditText tUsername, tPassword;
	Button bLogin, demo;
	ProgressBar loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initComponent();
		action();
	}

	private void initComponent() {

		tUsername = (EditText) findViewById(R.id.txUsername);
		tPassword = (EditText) findViewById(R.id.txPassword);
		bLogin = (Button) findViewById(R.id.btnLogin);
		demo = (Button) findViewById(R.id.btnDemo);
		loading = (ProgressBar) findViewById(R.id.loadd);

	}

	private void action() {
		bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new TryLogin().execute();
			}
		});
		 demo.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 new TryDemo().execute();
			 }
		 });

	}
	private void showProses(){
		loading.setVisibility(View.VISIBLE);
	}
	private void hideProses(){
		loading.setVisibility(View.INVISIBLE);
	}

	/**
	 * After cekResponse stores the username field's text, onPostExecute overwrites U_ID with
	 * "DEMO", so a demo session is marked by that value.
	 */
	private class TryDemo extends AsyncTask<String, String, JSONObject>{
		String username = "ayodemo";
		String password = "DEMO_PASSWORD";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProses();
		}

		@Override
		protected JSONObject doInBackground(String... strings) {
			JsonParser jParser = new JsonParser();
			JSONObject json = jParser.getJSONFromUrl(LoginActivity.this,"https://203.0.113.10/index.php/welcome/login", username, password);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			cekResponse(result);
			Spreferences.saveString(getApplicationContext(), "USERNAME_ID","U_ID","DEMO");
			hideProses();
		}
	}



	private class TryLogin extends AsyncTask<String, String, JSONObject> {

		/**
		 * Fields are read when the task is constructed on the click, on the UI thread, not inside
		 * doInBackground.
		 */
		String username = tUsername.getText().toString();
		String password = tPassword.getText().toString();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProses();
		}

		@Override
		protected JSONObject doInBackground(String... strings) {
			JsonParser jParser = new JsonParser();
			JSONObject json = jParser.getJSONFromUrl(LoginActivity.this,"https://203.0.113.10/index.php/welcome/login", username, password);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			cekResponse(result);
			hideProses();
		}
	}

	private void cekResponse(JSONObject json){
		// Success is decided only by an exact match of the message field; any other text, or a
		// missing field, counts as failure.
		if (json.optString("message").equals("Login berhasil.")){
			Spreferences.saveString(getApplicationContext(), "USERNAME_ID","U_ID",tUsername.getText().toString());
			Toast.makeText(getApplicationContext(), R.string.success_login, Toast.LENGTH_SHORT).show();
			openMain();
		} else {
			Toast.makeText(getApplicationContext(), R.string.failed_login, Toast.LENGTH_SHORT).show();
		}
	}

	private void openMain(){
		Intent i = new Intent(LoginActivity.this, Main.class);
		startActivity(i);
		// Finishing removes the login screen so Back from Main does not return to it.
		finish();
	}
}
