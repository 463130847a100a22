/*
 * A dialog without a title that offers a Facebook login and an anonymous recording. Each button
 * stores the choice as the boolean USER_ANON_PODCAST in the "SETTINGS" preferences, then calls the
 * matching MainActivity method, then dismisses. The host must be a MainActivity, or the cast
 * throws on click.
 */
package com.pelnebex.android.app.radio;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class LogonDialogFragment extends DialogFragment {

	public static DialogFragment newInstance() {
		return new LogonDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set in onCreate, before the dialog is built, for the style to take effect.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);	
	};

	Button facebookBtn, anonLogonBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View logonDialogView = inflater.inflate(R.layout.logon_dialog,
				container, false);
		facebookBtn = (Button)logonDialogView.findViewById(R.id.btnFacebookLogon);		
		anonLogonBtn = (Button)logonDialogView.findViewById(R.id.btnAnonymousLogon);		

		facebookBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity mainAct = (MainActivity) getActivity();
				SharedPreferences settings = mainAct.getSharedPreferences("SETTINGS", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putBoolean("USER_ANON_PODCAST", false);
				// commit writes synchronously, so the flag is stored before doFacebookLogin runs.
				editor.commit();
				
				mainAct.doFacebookLogin();
				getDialog().dismiss();
			}
		});
		
		anonLogonBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainAct = (MainActivity) getActivity();
				SharedPreferences settings = mainAct.getSharedPreferences("SETTINGS", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putBoolean("USER_ANON_PODCAST", true);
				// Stored as true before doAnonymousPodcastRecord runs, so that code can read the
				// anonymous choice.
				editor.commit();
				
				mainAct.doAnonymousPodcastRecord();
				getDialog().dismiss();
			}
		});
		
		return logonDialogView;
	}
}
