/*
 * Signs the user in from an e-mail and password form. A tap on the login button runs login, which
 * refuses blank fields locally, then calls APILogin with the trimmed e-mail and the password as
 * typed. On success it stores the logged-in flag, the e-mail as username and the session value
 * from the response in MyStateManager. It then puts TicketsFragment in place of this screen in the
 * current container. On failure it shows the server's message in a dialog.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APILogin;

import java.util.HashMap;

/**
 * E-mail and password; a successful sign-in sets the login in MyStateManager and shows the
 * tickets area in place of this screen.
 */
public class LoginFragment extends Fragment {

    private MyStateManager stateManager;
    private EditText email, password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        email = (EditText) rootView.findViewById(R.id.email);
        password = (EditText) rootView.findViewById(R.id.password);
        rootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        return rootView;
    }

    private void login() {
        final String user = email.getText().toString().trim();
        if (user.length() == 0 || password.getText().length() == 0) {
            showError(getString(R.string.LoginMissing));
            return;
        }
        new APILogin(getActivity(), new APILogin.APILoginCallback() {
            @Override
            public void onAPILoginOk(HashMap<String, String> response) {
                stateManager.setIsLogged(true);
                stateManager.setUsername(user);
                // The session comes from the "session" key of the login response.
                stateManager.setSession(response.get("session"));
                stateManager.getCurFragment().replaceFragment(new TicketsFragment(), false);
            }

            @Override
            public void onAPILoginError(String error) {
                // An empty error string falls back to ServerError; nothing is shown once the
                // fragment has left its activity.
                if (getActivity() != null) showError(error.length() > 0 ? error : getString(R.string.ServerError));
            }
        }).login(user, password.getText().toString());
    }

    private void showError(String message) {
        // A negative button with a null listener just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Errore))
                .setMessage(message)
                .setNegativeButton(getString(R.string.Ok), null)
                .show();
    }
}
