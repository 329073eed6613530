/*
 * Signs in with a mail account and password. The click handler checks both fields on the main
 * thread, shows the progress dialog, then runs the UserLogin request on a TaskExecutor worker. The
 * worker stores the account state on success and posts one Message to loginHandler. The handler
 * then closes the progress dialog and shows a success or error toast, so appMessage is opened in
 * login and closed only in the handler. The screen finishes only after a successful login.
 */
package cc.dorledex.major1.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.ToastUtil;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.view.AppMessage;

/**
 * Mail account login: the account and password go to UserLogin with login type 1, the answer is
 * stored like the device login stores it, and the screen closes. An empty field only shows a
 * message.
 */
public class LogInActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Login type of a mail account.
     */
    private static final String LOGIN_TYPE_MAIL = "1";

    private EditText accountInput;
    private EditText passwordInput;
    private AppMessage appMessage;

    /**
     * Field initializers run while the activity is built on the main thread, so this Handler uses
     * the main looper and the worker's result reaches the views on the UI thread. A what of 1
     * means success; any other what means failure, and obj then holds the error text.
     */
    private Handler loginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The progress dialog closes for both outcomes, before the toast.
            appMessage.cancelProgress();
            if (msg.what == 1) {
                ToastUtil.show(getApplicationContext(), R.string.user_login_success);
                // Only success closes the screen; after a failure the fields stay filled for
                // another try.
                finish();
            } else {
                ToastUtil.show(getApplicationContext(), (String) msg.obj);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountInput = (EditText) findViewById(R.id.id_et_login_account);
        passwordInput = (EditText) findViewById(R.id.id_et_login_password);
        appMessage = new AppMessage();
        findViewById(R.id.id_btn_login).setOnClickListener(this);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_login:
                login();
                break;
            case R.id.actionbar_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private void login() {
        // Only the account is trimmed, so a password that is all spaces passes the empty check and
        // is sent as typed.
        final String account = accountInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();
        // The account is checked first, so with both fields empty only the account message shows.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.show(getApplicationContext(), R.string.login_account_empty);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(getApplicationContext(), R.string.login_password_empty);
            return;
        }
        // Only loginHandler closes this dialog, and every path of the worker sends it exactly one
        // message.
        appMessage.showProgress(this, getString(R.string.login_progress));
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                // The password is the credential of a mail login, in the token place of the
                // request.
                ServiceData data = new ServiceClient().request(getApplicationContext(), ServicePath.UrlTypeEnum.UserLogin,
                        ConnectParamUtil.buildLoginParams(getApplicationContext(), account, password, LOGIN_TYPE_MAIL),
                        "用户登录");
                // what starts at 0 here, so the two failure branches only need to set obj.
                Message message = loginHandler.obtainMessage();
                // A null response is taken as a network failure.
                if (data == null) {
                    message.obj = getString(R.string.common_bad_net);
                } else if (data.getStatus() == 1 || data.getStatus() == 119) {
                    // The new account replaces all that the previous one left, its connect
                    // parameters included.
                    ConnectParamUtil.clearLoginData(getApplicationContext());
                    // The typed account becomes the open id, and the password is saved together
                    // with the fields the server returned.
                    AccountUtil.getInstance().setLoginState(getApplicationContext(), 1);
                    AccountUtil.getInstance().setOpenId(getApplicationContext(), account);
                    ConnectParamUtil.saveUserInfo(getApplicationContext(), data.getFields(), password);
                    message.what = 1;
                } else {
                    // The server's own message is shown when it has one; a blank message falls
                    // back to the generic server error.
                    message.obj = TextUtils.isEmpty(data.getMsg()) ? getString(R.string.common_bad_server) : data.getMsg();
                }
                loginHandler.sendMessage(message);
            }
        });
    }
}
