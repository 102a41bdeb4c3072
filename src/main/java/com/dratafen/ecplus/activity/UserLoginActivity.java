/*
 * Shows the login form and returns a result code to the activity that started it. That code is
 * RESULTCODE_LOGIN after a successful login, RESULTCODE_BACK on back press, or 99 or
 * RESULTCODE_BACK passed through from registration. A login click checks field lengths, then
 * AsyncLoginTask sends the credentials in the background. It maps known error strings to messages
 * and treats any other reply as a member token. The token and login time are stored in
 * LoginStateApplication, and also in the "ecam_shared_prefer" preferences when the auto-login
 * switch is on. The screen finishes itself on pause or stop unless registration was opened from
 * it.
 */
package com.dratafen.ecplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dratafen.ecplus.LoginStateApplication;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.tool.StringUtil;
import com.dratafen.ecplus.transport.UserLoginTransport;
import com.dratafen.ecplus.view.PowerSwitchCheckBox;

import java.util.Calendar;
import java.util.Date;

public class UserLoginActivity extends NoDataActivity
{

    private EditText txtUserName;

    private EditText txtUserPass;

    private Button btnLogin;

    private Button btnRegister;

    /**
     * If this is checked when a login succeeds, the token and login time are also written to
     * shared preferences.
     */
    private PowerSwitchCheckBox autoLoginCheck;

    /**
     * FROM the ACTIVITY LAUNCH THE REGISTRY, SO IT WILL CAN NOT MARK THIS ACTIVITY FINISHED ...
     */
    private boolean reDirectionRegAction;

    /**
     * Request code for opening UserRegActivity; onActivityResult acts on the result code alone,
     * whatever the request code.
     */
    public static final int REQUESTCODE_REG = 1001;

    /**
     * RESULTCODE_BACK tells the caller the user backed out here or in registration, while
     * RESULTCODE_LOGIN means a token was received.
     */
    public static final int RESULTCODE_BACK = 999;

    public static final int RESULTCODE_LOGIN = 998;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_userlogin);

        /** the login page itself does not require login */
        this
            .setMustLoginActivity(false);

        /** no need to load data to UI */
        this
            .setMustLoadDataCorrect(false);

        /** LOGIN NETWORK MUST BE AVAILABLE, OR YOU CAN NOT LOGIN EC */
        this
            .setMustNetworkConnected(true);

        this
            .setMustRefreshDataOnResume(false);

        this
            .setIsTemporateActivity(false);
    }

    @Override
    public void onBackPressed()
    {

        // Back always reports RESULTCODE_BACK, so the caller can tell a dismissal apart from a
        // login.
        this
            .setResult(RESULTCODE_BACK);

        this
            .finish();
    }

    /**
     * Any result from registration closes this screen. 99 and RESULTCODE_BACK are forwarded, and
     * any other code leaves whatever result was already set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // 将注册页返回的结果码传回
        if (resultCode == 99)
        {

            this
                .setResult(99);
        }
        else if (resultCode == RESULTCODE_BACK)
        {

            this
                .setResult(RESULTCODE_BACK);
        }

        this
            .finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dratafen.ecplus.activity.BaseActivity#initView()
     */
    @Override
    protected void initView()
    {

        this.btnLogin = (Button) this.findViewById(R.id.user_login_btn);

        this.btnRegister = (Button) this.findViewById(R.id.user_register_btn);

        this.txtUserName = (EditText) this.findViewById(R.id.user_input_username);

        this.txtUserPass = (EditText) this.findViewById(R.id.user_input_password);

        this.autoLoginCheck = (PowerSwitchCheckBox) this.findViewById(R.id.check_auto_login);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dratafen.ecplus.activity.BaseActivity#initListener()
     */
    @Override
    protected void initListener()
    {

        this.btnRegister
            .setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    // Set before leaving so that onPause and onStop do not finish this screen
                    // while registration is open. Nothing resets it, so from then on those
                    // callbacks never finish the screen.
                    UserLoginActivity.this.reDirectionRegAction = true;

                    Intent intent = getIntent(UserLoginActivity.this, UserRegActivity.class);

                    startActivityForResult(intent, REQUESTCODE_REG);
                }
            });

        this.btnLogin
            .setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    // 获得用户名
                    final String userName = txtUserName.getText().toString();

                    // 获得密码
                    final String userPass = txtUserPass.getText().toString();

                    boolean bValidate = true;

                    // Lengths are checked in turn and only the first failure is shown; a
                    // 1-character name reports the name error even when the password is too short
                    // as well.
                    if ((userName.length() < 2) || (userName.length() > 50))
                    {

                        UserLoginActivity.this
                            .showMessage(R.string.user_name_length_error, 3);
                        bValidate = false;
                    }
                    else if ((userPass.length() < 6) || (userPass.length() > 20))
                    {

                        /** password from 6 to 20 letter */
                        UserLoginActivity.this
                            .showMessage(R.string.password_length_error, 3);
                        bValidate = false;
                    }

                    if (bValidate)
                    {

                        // 验证输入框都不为空
                        if ((!StringUtil.isNullOrEmpty(userName)) && (!StringUtil.isNullOrEmpty(userPass)))
                        {

                            /** 显示loading框 */
                            UserLoginActivity.this
                                .showLoaderDialog();

                            // Username and password arrive in the task as params[0] and params[1].
                            new AsyncLoginTask(UserLoginActivity.this.context).execute(userName, userPass);
                        }
                        // 其中任何一个为空
                        else
                        {

                            Toast.makeText(UserLoginActivity.this.getApplication(), R.string.login_input_empty,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
    }

    /**
     * Login task: its String result is either one of five error keywords or, for any other value,
     * the member token.
     */
    class AsyncLoginTask extends AsyncDataTransportHandlerExceptionTask<String, Void, String>
    {

        public AsyncLoginTask(Context context)
        {

            super(context);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask#onAsyncTaskPostExecute(java.lang.Object)
         */
        @Override
        protected void onAsyncTaskPostExecute(String token)
        {

            // 用户不存在
            if (token.equals("usernoneexist"))
            {

                // Each known keyword shows its message and leaves the form open for another
                // attempt, with no result set.
                UserLoginActivity.this.showMessage(R.string.user_none_exist, 3);
            }
            // 密码不正确
            else if (token.equals("passworderror"))
            {

                UserLoginActivity.this.showMessage(R.string.password_error, 3);
            }
            // 登录次数过多
            else if (token.equals("toomanyloginerror"))
            {

                UserLoginActivity.this.showMessage(R.string.too_many_login_error, 3);
            }
            // 用户被禁用
            else if (token.equals("userdisabled"))
            {

                UserLoginActivity.this.showMessage(R.string.user_disabled, 3);
            }

            // 需要验证邮箱
            else if (token.equals("mustcheckemail"))
            {

                UserLoginActivity.this.showMessage(R.string.must_check_email, 3);
            }
            else
            {

                // 保存member token
                this
                    .saveMemberToken(token);

                // 成功登录，设置登录状态码
                UserLoginActivity.this
                    .setResult(RESULTCODE_LOGIN);

                // 关闭activity
                UserLoginActivity.this
                    .finish();
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask#
         * doAsyncTaskInBackground(Params[])
         */
        @Override
        protected String doAsyncTaskInBackground(String... params)
        {

            // 创建登录对象
            UserLoginTransport userLoginTransport = new UserLoginTransport(params[0], params[1]);

            // 登录
            return (String) userLoginTransport
                .Query(UserLoginActivity.this, true, null);
        }

        /*********************************************************************************
         * 
         * 将会员的token写到sp<br>
         */
        private void saveMemberToken(String tokenString)
        {

            // 获取当前时间
            Calendar calendar = Calendar.getInstance();

            // The same instant is stored in the application as a Date and in preferences as epoch
            // milliseconds.
            Date loginTime = calendar.getTime();

            // 我们将最后记录时间和token存到全局里面
            LoginStateApplication lApplication = (LoginStateApplication) UserLoginActivity.this
                .getApplicationContext();

            // 写token
            lApplication
                .setMemberToken(tokenString);

            // 写最后登录时间
            lApplication
                .setLastLoginTime(loginTime);

            // 如果是记住账号
            if (UserLoginActivity.this.autoLoginCheck
                .isChecked())
            {

                // 1. 生成sp对象
                SharedPreferences sp_ecam = UserLoginActivity.this
                    .getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);

                // 2. 编辑sp对象
                SharedPreferences.Editor editor = sp_ecam.edit();

                // 3. 给sp对象赋值
                editor.putString("prefer_login_token", tokenString);

                editor.putLong("prefer_login_time", loginTime.getTime());

                // 4. 提交修改
                editor.commit();
            }
        }

        /**
         * This adds the async dialog to the loader dialog opened by the click handler;
         * onAsyncTaskFinally hides both.
         */
        @Override
        protected void onAsyncTaskPreExecute()
        {

            // 显示进度条
            UserLoginActivity.this
                .showAsyncDiglog();
        }

        @Override
        protected void onAsyncTaskFinally()
        {

            // 取消loading框
            UserLoginActivity.this
                .hideAsyncDiglog();

            UserLoginActivity.this
                .hideLoaderDialog();
        }
    }

    @Override
    protected void onStop()
    {

        super
            .onStop();

        // Unless registration was opened from here, stopping the activity finishes it, so it does
        // not stay in the back stack.
        if (!this.reDirectionRegAction)
        {

            this
                .finish();
        }
    }

    @Override
    public void onPause()
    {

        super
            .onPause();

        // The same rule applies at pause, which Android calls before onStop.
        if (!this.reDirectionRegAction)
        {

            this
                .finish();
        }
    }
}
