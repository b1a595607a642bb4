/*
 * Drives login, registration and password recovery against the site through chains of
 * AlertDialogs, reporting each outcome to the caller's Callback through one shared Message whose
 * arg1 is 1 for accepted, 2 for cancelled and 3 for registered. requareAuth is the entry point: an
 * existing cookie accepts at once, stored credentials go straight to auth, and otherwise the login
 * dialog opens. Network work runs on plain threads that later hand UI work to runOnUiThread. Those
 * threads read mCancel, which the progress dialogs' cancel buttons set, and drop their result when
 * it is set. Failed input reopens the same form with the typed values.
 */
package com.brivitor.trmpclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.Analytics;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;

public class TorampAuth {
    private Context mContext;
    private Activity mActivity;
    private MyToast mToast;
    private Callback mReturnCallback;
    /**
     * Set by cancel() and by the progress dialogs' cancel buttons, and reset to false when auth,
     * restorePassProcess or registerUser starts; a worker thread that finds it set after its
     * request returns without touching the UI or the callback.
     */
    private boolean mCancel = false;
    /**
     * The same Message object goes to every callback invocation, so arg1 is overwritten each time,
     * and arg2, which is set to 1 after a successful registration, is never cleared here and rides
     * along on every later result.
     */
    private Message msg = new Message();


    /**
     * The Activity resolved from the context is what inflates the layouts and runs posted UI work,
     * and Sets is initialised here because requareAuth reads stored credentials from it straight
     * away.
     */
    public TorampAuth(Context context, Callback callback) {
        this.mContext = context;
        this.mActivity = ActUtils.scanForActivity(context);
        this.mToast = new MyToast(context);
        this.mReturnCallback = callback;
        Sets.getInstance().init(context);
    }


    public boolean requareAuth(){
        return requareAuth(true);

    }
    /**
     * Returns true only when a cookie already exists; false means the result comes later through
     * the callback, or at once as a cancel (arg1 2) when showDialog is false. With a stored login
     * and password that are both non-empty, auth starts without any dialog.
     */
    public boolean requareAuth(boolean showDialog){
        if ( CookiesUtils.getInstance().isCookieExists()){
            MainActivity.setAutorized(true);
            accept();
            return true;
        }
        if (showDialog){
            String login = Sets.getString("login","");
            String pass = Sets.getString("pass","");
            if (!login.isEmpty() && !pass.isEmpty())
                auth( login, pass);
            else
                dialogShowLogin();
        } else
            cancel();

        return false;
    }

    private void cancel(){
        this.mCancel = true;
        msg.arg1 = 2;
        if (mReturnCallback != null) {
            mReturnCallback.onResult(msg);
        }

    }

    private void accept(){
        msg.arg1 = 1;

        if (mReturnCallback != null) {
            mReturnCallback.onResult(msg);
        }

    }

    /**
     * dialogSuccessRegistered calls accept() just before this, so after a registration the
     * callback fires twice on the same Message, first with arg1 1 and then with arg1 3.
     */
    private void onRegistered(){
        msg.arg1 = 3;

        if (mReturnCallback != null) {
            mReturnCallback.onResult(msg);
        }

    }

    public void dialogShowLogin(){
        dialogShowLogin(false);
    }
    /**
     * showErrorLink is true only when auth reopens the form after a failed attempt; the link is
     * then underlined and opens the site host in a browser.
     */
    private void dialogShowLogin(boolean showErrorLink){
        View dialogView = this.mActivity.getLayoutInflater().inflate(R.layout.dialog_login, null);
        EditText edtLogin = dialogView.findViewById(R.id.edtLogin);
        EditText edtPassword = dialogView.findViewById(R.id.edtPass);
        TextView tvRegistration = dialogView.findViewById(R.id.tvRegister);
        TextView tvRestore = dialogView.findViewById(R.id.tvRestore);
        TextView tvErrorLink = dialogView.findViewById(R.id.tvErrorLink);

        if (!showErrorLink)
            tvErrorLink.setVisibility(View.GONE);
        else
            tvErrorLink.setPaintFlags(tvErrorLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        // The helper is closed in both button handlers, so each dialog instance creates its own.
        GoogleCredentialsHelper gpHelper = new GoogleCredentialsHelper(mActivity);
        gpHelper.loadAccount(edtLogin, edtPassword);

        AlertDialog dialog = (new AlertDialog.Builder( this.mActivity))
                .setTitle("Авторизация")
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton("Вход", (dialog1, which) -> {
                    gpHelper.close();
                    String login =  edtLogin.getText().toString().trim();
                    String password =  edtPassword.getText().toString();
                    // Credentials are stored before they are validated, so an empty field
                    // overwrites the stored value; with an empty password stored, the next
                    // requareAuth call opens this dialog again instead of logging in.
                    Sets.set("login",login);
                    Sets.set("pass",password);
                    // An empty login is reported ahead of an empty password when both are empty.
                    if (  (login.isEmpty() | password.isEmpty())){
                        if (login.isEmpty())
                            mToast.show("Ошибка!\n" +
                                    "Логин не может быть пустым\n" +
                                    "Повторите ввод",true);
                        else
                            mToast.show("Ошибка!\n" +
                                    "Пароль не может быть пустым\n" +
                                    "Повторите ввод",true);
                        // The positive button has already closed the dialog, so a fresh one is
                        // opened to let the user retry.
                        dialogShowLogin(false);
                    }
                    else
                        auth( login, password);

                })
                .setNegativeButton(R.string.btnCancel, (dialog12, i) -> {
                    cancel();
                    gpHelper.close();
                }).show();

        // The fields are filled from storage after show(); when a login is known, focus goes to
        // the password so only that has to be typed.
        String login = Sets.getString("login","");
        String pass = Sets.getString("pass","");
        edtLogin.setText( login);
        edtPassword.setText(pass);
        if (!login.isEmpty()){
            edtPassword.requestFocus();
        }


        // A single listener serves all three links. It closes the login dialog first and then
        // branches on the view id, and registration starts with the typed login and password while
        // the email is left as "".
        View.OnClickListener onClickListener = view -> {
            dialog.dismiss();
            switch (view.getId()) {
                case R.id.tvErrorLink:
                    Utils.openUrl(Parser.host(), mActivity);
                    break;
                case R.id.tvRegister:
                {
                    RegData data = new RegData();
                    data.login = edtLogin.getText().toString();
                    data.pass = edtPassword.getText().toString();
                    showDialogRegister(data);
                }
                break;
                case R.id.tvRestore:
                    // Passing an empty email makes the recovery dialog prefill the saved u_mail
                    // when one exists.
                    dialogRestorePassword("",false);
                    break;
            }
        };
        tvRegistration.setOnClickListener(onClickListener);
        tvRestore.setOnClickListener(onClickListener);
        tvErrorLink.setOnClickListener(onClickListener);
    }

    /**
     * Prefills the given email, or the saved u_mail when the email is empty. An address that fails
     * validEmail reopens the dialog with the typed text, and Cancel reports a cancel to the
     * callback.
     */
    public void dialogRestorePassword(String email, boolean linkError){

        View dialogView = this.mActivity.getLayoutInflater().inflate(R.layout.dialog_restore_pass, null);
        EditText edtEmailRestore = dialogView.findViewById(R.id.edtEmailRestore);
        if (email.isEmpty() && Sets.has("u_mail"))
            edtEmailRestore.setText(Sets.getString("u_mail", ""));
        else
            edtEmailRestore.setText(email);

        TextView tvErrorLink = dialogView.findViewById(R.id.tvErrorLink);
        if (!linkError)
            tvErrorLink.setVisibility(View.GONE);
        else
            tvErrorLink.setPaintFlags(tvErrorLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        (new AlertDialog.Builder(mContext))
                .setTitle("Восстановление пароля")
                .setView(dialogView)
                .setPositiveButton("Восстановить", (dialog, which) -> {
                    String emailRestore = edtEmailRestore.getText().toString();
                    if (validEmail(emailRestore))
                        restorePassProcess(emailRestore);
                    else
                        dialogRestorePassword(emailRestore,false);
                })
                .setCancelable(false)
                .setNegativeButton(R.string.btnCancel, (dialog, which) -> {
                    cancel();
                }).show();

        // The error link leads to the site's login page, unlike the one in the login dialog, which
        // opens the bare host.
        tvErrorLink.setOnClickListener(view -> Utils.openUrl(Parser.host() + "/login.php",mContext));



    }

    public void showDialogRegister(RegData regData){
        View dialogView = this.mActivity.getLayoutInflater().inflate(R.layout.dialog_register, null);
        EditText edtLogin = dialogView.findViewById(R.id.edtLogin);
        EditText edtPassword = dialogView.findViewById(R.id.edtPass);
        EditText edtEmail = dialogView.findViewById(R.id.edtEmail);
        RadioButton radioButton =  dialogView.findViewById(R.id.rgGenderFemale);
        (new AlertDialog.Builder(mContext))
                .setTitle("Регистрация")
                .setView(dialogView)
                .setPositiveButton("Регистрация", (dialog, which) -> {
                    RegData enteredData = new RegData();
                    enteredData.login = edtLogin.getText().toString().trim();
                    enteredData.pass = edtPassword.getText().toString();
                    enteredData.email = edtEmail.getText().toString().trim();
                    // Gender is "female" only when the female radio button is checked; otherwise
                    // it is "male".
                    enteredData.gender = radioButton.isChecked() ? "female" : "male";

                    if (enteredData.login.isEmpty() || enteredData.pass.isEmpty() || enteredData.email.isEmpty()){
                        showRegError(enteredData.login.isEmpty() ? 1 : enteredData.pass.isEmpty() ? 2 : 3 , "");
                        showDialogRegister(enteredData);
                        return;
                    } else if (enteredData.pass.length() < 7){
                        showRegError(4, "");
                        showDialogRegister(enteredData);
                        return;
                    } else if (enteredData.login.contains(" ")){
                        showRegError(7,"");
                        showDialogRegister(enteredData);
                        return;
                    }

                    if (!validEmail(enteredData.email)) {
                        // сообщения о некорректном емайле показывает validEmail
                        showDialogRegister(enteredData);
                        return;
                    }

                    // Storing the credentials now lets a later requareAuth log in automatically
                    // without the dialog.
                    Sets.set("login",enteredData.login);
                    Sets.set("pass",enteredData.pass);
                    registerUser(enteredData);


                })
                .setCancelable(false)
                .setNegativeButton(R.string.btnCancel, (dialog, which) -> {
                    cancel();
                }).show();


        // A null regData leaves the form blank. Focus requests run password, then email, then
        // login, so the last empty field wins; with everything empty the login field gets focus.
        if (regData != null){
            edtLogin.setText(regData.login);
            edtEmail.setText(regData.email);
            edtPassword.setText(regData.pass);

            if (regData.pass.isEmpty()){
                edtPassword.requestFocus();
            }

            if (regData.email.isEmpty()){
                edtEmail.requestFocus();
            }

            if (regData.login.isEmpty()){
                edtLogin.requestFocus();
            }
        }


    }

    /**
     * Called from the recovery worker thread, so all dialog work is posted to the UI thread.
     * Status 1 goes back to the login dialog, and any other status reopens recovery with the error
     * link. The message dialog is shown after that, so it sits on top of the reopened form.
     */
    private void dialogRestoreResult(int status, String email){
        mActivity.runOnUiThread(() -> {
            String message = status == 0 ? "Ошибка при запросе восстановления пароля. Попробуйте ещё раз" :
                    status == 1 ? "На ваш емайл "+email+" была отправлена инструкция для восстановления пароля\nПроверьте вашу электронную почту" :
                    status == 2 ? "Ошибка! Указанный емайл "+email+" не зарегистрирован на сайте\nУбедитесь что вы не ошиблись при вводе" :
                    status == -1 ? "Ошибка! Вы указали пустой емайл!\nПовторите ввод" : "";

            if (status == 1)
                dialogShowLogin(false);
            else
                dialogRestorePassword(email, true);

            (new AlertDialog.Builder(mContext))
                    .setTitle("Восстановление пароля")
                    .setMessage(message)
                    .setNegativeButton(status == 1 ? "Далее" : "Закрыть",null)
                    .show();
        });
    }

    /**
     * Tapping "В каталог" marks the app authorized, reports accept and then registered, and logs
     * the registration to analytics.
     */
    private void dialogSuccessRegistered(String email){
        (new AlertDialog.Builder(mContext))
                .setTitle("Регистрация завершена!")
                .setMessage("Вы успешно зарегистрировались на сервисе toramp.com\n" +
                        "Теперь можете пройти в Каталог сериалов и добавить в избранное ваши сериалы для отслеживания выхода новых серий.\n" +
                        "Все ваши списки сериалов хранятся на сервере, под учётной записью "+email+" и не пропадут в случае переустановки приложения!")
                .setPositiveButton("В каталог", (dialog, which) -> {
                    MainActivity.setAutorized(true);
                    accept();
                    onRegistered();
                    Analytics.sendAction("Auth","registerSuccess");
                })
                .setCancelable(false).show();
    }
    /**
     * The progress dialog's cancel button only sets mCancel; the login request still runs to the
     * end and its result is thrown away. A null AuthData is reported as "Unknown error #2". On
     * success the account is saved with the login the server returned, together with the typed
     * password. On failure the login form reopens with the error link, unless the activity is
     * finishing.
     */
    private void auth(String login, String password){
        mCancel = false;
        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle("Авторизация...");
        progressDialog.setMessage("Пожалуйста подождите...");
        progressDialog.setCancelable(false);
        progressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mCancel = true;
            }
        });
        progressDialog.show();

        new Thread(() -> {
            AuthData authData = Parser.parseLogin(login,password);
            if (mCancel) return;
            progressDialog.dismiss();
            if (authData != null && authData.isSuccess()) {
                MainActivity.setAutorized(true);
                accept();
                GoogleCredentialsHelper gpHelper = new GoogleCredentialsHelper(mActivity);
                gpHelper.saveAccount(authData.login,password);
            } else {
                String errorMessage = authData != null ? authData.error : "Unknown error #2";
                mToast.showOnUiThread("Ошибка!\n"+errorMessage,true);
                if (mActivity.isFinishing())
                    return;
                mActivity.runOnUiThread(() -> dialogShowLogin(true));
            }
        }).start();
    }

    /**
     * An empty email returns with no dialog and no callback.
     */
    private void restorePassProcess(String email){
        if (email.isEmpty())
            return;
        mCancel = false;

        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle("Загрузка...");
        progressDialog.setMessage("Пожалуйста подождите...");
        progressDialog.setCancelable(false);
        progressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mCancel = true;
            }
        });
        progressDialog.show();

        Runnable runnable = () -> {

            // The join page is fetched first, after setUseXCSRFTOKEN, and the two POST requests
            // that follow use the same Parser instance.
            Parser parser = new Parser();
            parser.setUseXCSRFTOKEN();
            parser.get(Parser.host() + "/join.php");

            //check if email exists
            String emailCheck = parser.postRequest(Parser.host() + "/script/sign_up_email.php", "email=" + email);
            // An empty answer with error_code 0 is taken to mean the email is not registered,
            // which is reported as status 2 without sending the recovery request.
            if (parser.error_code == 0 && emailCheck.isEmpty()) { // empty answer without error = email not registered
                progressDialog.dismiss();
                dialogRestoreResult(2, email);
                return;
            }

            String resultBody = parser.postRequest(Parser.host() + "/recover.php", "email="+email, "btn_forgot=1");
            if (mCancel) return;
            progressDialog.dismiss();

            if (resultBody.isEmpty()){
                dialogRestoreResult(0,email);
            } else if (resultBody.toLowerCase().contains( email.toLowerCase())){
                dialogRestoreResult(1,email);
            } else {
                dialogRestoreResult(2,email);
            }

        };
        new Thread(runnable).start();
    }

    /**
     * The status from Parser.registerUser is 0 on success. In that case arg2 is set, the email is
     * kept as u_mail for later password recovery, the success dialog opens and the account is
     * saved. Any other status is passed to showRegError together with the parser's raw result, and
     * the form reopens with the same data.
     */
    private void registerUser(RegData regData){
        mCancel = false;
        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle("Загрузка");
        progressDialog.setMessage("Пожалуйста подождите...");
        progressDialog.setCancelable(false);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.btnCancel), (dialog, i) -> mCancel = true);
        progressDialog.show();

        Runnable runnable = () -> {
            Parser parser = new Parser();
            int status = parser.registerUser(regData.login, regData.pass, regData.email, regData.gender);
            if (mCancel) return;
            mActivity.runOnUiThread(() -> {
                progressDialog.dismiss();
                if (status == 0){
                    msg.arg2 = 1;
                    Sets.set("u_mail", regData.email);
                    dialogSuccessRegistered(regData.email);
                    GoogleCredentialsHelper gpHelper = new GoogleCredentialsHelper(mActivity);
                    gpHelper.saveAccount(regData.login,regData.pass);
                } else {
                    showRegError(status, parser.getResult());
                    showDialogRegister(regData);
                }
            });
        };
        new Thread(runnable).start();
    }


    /**
     * Checks only that "@" and "." occur somewhere in the string, so "a.b@c" passes. The toast is
     * shown here, which is why callers reopen their dialog without showing a message of their own.
     */
    private boolean validEmail(String email){
        if (email.isEmpty()) {
            mToast.show("Емайл не может быть пустым!",false);
            return false;
        } else if (!email.contains("@") || !email.contains(".")) {
            mToast.show("Некорректный емайл!",false);
            return false;
        }
        return true;
    }

    /**
     * Status -2 shows the text passed in. 1, 2, 3, 4 and 7 have fixed messages. Any other status
     * shows the offline message when no network is found, and a generic registration error
     * otherwise.
     */
    private void showRegError(int status, String msg){
        String message = status == -2 ? String.format("Ошибка!\n%s",msg) :
                status == 7 ? "Ошибка! Логин не может содержать пробел!" :
                (status == 1 || status == 2 || status == 3) ? String.format("Ошибка! %s не может быть пустым.\nПовторите ввод",status == 1 ? "логин" : status == 2 ? "пароль":"емайл") :
                status == 4 ? "Ошибка! Пароль должен быть не менее 7 символов!" : !Utils.isNetworkExists(mContext) ? "Ошибка. Сеть недоступна!\nВключите интернет-соединение и попробуйте ещё раз" : "Ошибка. Во время регистрации произошла неизвестная ошибка!\nПопробуйте ещё раз";

        mToast.show(message, true);
    }

    /**
     * The returned Callback ignores the Message it receives and cancels the given auth, so that
     * auth's own callback receives arg1 2.
     */
    public static Callback cancelCallback(TorampAuth auth){
        return new Callback() {
            @Override
            public void onResult(Message m) {
                auth.cancel();
            }
        };
    }


    public static class AuthData {
        public String login = "";
        public String email = "";
        public String error = null;

        public String user_id;


        public void setError(String error) {
            this.error = error;
        }

        /**
         * Success is decided only by a non-empty login; error is left null unless setError is
         * called.
         */
        public boolean isSuccess() {
            return !TextUtils.isEmpty(login);
        }
    }

    /**
     * Non-static with a private constructor, so only TorampAuth creates instances. The fields
     * start as empty strings and "male", which lets showDialogRegister call isEmpty on them
     * without null checks.
     */
    public class RegData {
        String login = "";
        String pass = "";
        String email = "";
        String gender = "male";

        private RegData() {}
    }

}
