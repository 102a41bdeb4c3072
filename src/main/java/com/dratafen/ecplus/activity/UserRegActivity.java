/*
 * Registration page. The button checks the name and password lengths on the UI thread, then runs
 * AsyncRegTask. That task calls UserRegTransport.register in the background and acts on its string
 * reply: success, name taken, or any other reply. The page needs no login, no successful data load
 * and no refresh on resume, but it does need a network connection.
 */
package com.dratafen.ecplus.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.transport.UserRegTransport;

/**
 * 会员注册页面, 由登录页面启动. 注册成功返回99, 按返回键返回UserLoginActivity.RESULTCODE_BACK.
 */
public class UserRegActivity extends NoDataActivity
{

    private EditText txtUserName;

    private EditText txtUserPass;

    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_userreg);

        // Base-class flags: no login needed, and a failed data load is acceptable because this
        // page loads none.
        this.setMustLoginActivity(false);

        this.setMustLoadDataCorrect(false);

        /** 注册需要网络 */
        this.setMustNetworkConnected(true);

        this.setMustRefreshDataOnResume(false);

        // Not temporary, so NoDataActivity.onStop leaves the page open when it goes out of view.
        this.setIsTemporateActivity(false);
    }

    @Override
    public void onBackPressed()
    {

        // Replaces the default back action so the caller gets RESULTCODE_BACK instead of the
        // default cancelled result.
        this.setResult(UserLoginActivity.RESULTCODE_BACK);

        this.finish();
    }

    @Override
    protected void initView()
    {

        this.txtUserName = (EditText) this.findViewById(R.id.user_reg_username);

        this.txtUserPass = (EditText) this.findViewById(R.id.user_reg_password);

        this.btnRegister = (Button) this.findViewById(R.id.user_reg_btn);
    }

    @Override
    protected void initListener()
    {

        this.btnRegister.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                String userName = txtUserName.getText().toString();

                String userPass = txtUserPass.getText().toString();

                // 与登录相同的长度规则
                if ((userName.length() < 2) || (userName.length() > 50))
                {

                    UserRegActivity.this.showMessage(R.string.user_name_length_error, 3);
                }
                else if ((userPass.length() < 6) || (userPass.length() > 20))
                {

                    UserRegActivity.this.showMessage(R.string.password_length_error, 3);
                }
                else
                {

                    // The text is not trimmed, so leading and trailing spaces count toward the
                    // lengths and are sent as typed.
                    new AsyncRegTask(UserRegActivity.this.context).execute(userName, userPass);
                }
            }
        });
    }

    class AsyncRegTask extends AsyncDataTransportHandlerExceptionTask<String, Void, String>
    {

        public AsyncRegTask(Context context)
        {

            super(context);
        }

        @Override
        protected String doAsyncTaskInBackground(String... params)
        {

            // params[0] is the user name and params[1] the password, in the order they were passed
            // to execute.
            return new UserRegTransport(params[0], params[1]).register();
        }

        @Override
        protected void onAsyncTaskPostExecute(String result)
        {

            // 注册成功, 返回99
            if ("true".equals(result))
            {

                UserRegActivity.this.setResult(99);

                UserRegActivity.this.finish();
            }
            // 用户名已存在
            else if ("userexist".equals(result))
            {

                UserRegActivity.this.showMessage(R.string.user_name_exist, 3);
            }
            else
            {

                // Covers any other reply, including null, which the base task posts when the
                // background step threw.
                UserRegActivity.this.showMessage(R.string.remote_call_failed, 3);
            }
        }

        @Override
        protected void onAsyncTaskPreExecute()
        {

            // The dialog opened here is closed in onAsyncTaskFinally, which the base task runs
            // after success, error or cancellation.
            UserRegActivity.this.showAsyncDiglog();
        }

        @Override
        protected void onAsyncTaskFinally()
        {

            UserRegActivity.this.hideAsyncDiglog();
        }
    }
}
