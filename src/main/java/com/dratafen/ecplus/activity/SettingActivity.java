/*
 * Shows the settings screen: two switches that persist their state as booleans in the
 * "ecam_shared_prefer" preferences, and a button that asks the service for a newer build and can
 * download and launch its installer. fillUI reads the stored booleans into the switches, with
 * notification defaulting to on and the picture switch to off. Each switch listener writes the new
 * value back and flips the switch back if the commit fails. The update check runs in
 * AsyncDataTransport, which packs its outcome into a positional list that is read on the UI
 * thread. A differing version opens a confirm dialog, and showDownloadDialog then builds a
 * progress dialog and a DownloadAsyncTask that fetches the package block by block into update.apk.
 */
package com.dratafen.ecplus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratafen.ecplus.Constants;
import com.dratafen.ecplus.contract.IPowerSwitchStateChanged;
import com.dratafen.ecplus.entity.AutoUpdaterData;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.tool.ExceptionUtils;
import com.dratafen.ecplus.tool.FileStorageType;
import com.dratafen.ecplus.tool.FileUtil;
import com.dratafen.ecplus.tool.NLog;
import com.dratafen.ecplus.transport.AutoUpdaterTransport;
import com.dratafen.ecplus.view.PowerSwitchCheckBox;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设置页面<br>
 * <p/>
 * 1. 设置是否开启通知在有团购商品可购买时提醒 <br>
 * 2. 设置是否是无图模式 <br>
 *
 */
public class SettingActivity extends BaseActivity {

    /**
     * Starts the update check; initListener dereferences it, so initView has to have bound it
     * before then.
     */
    private Button updateBtn;

    /**
     * Switch mirroring the "prefer_notification_product_useable" preference; fillUI shows it as on
     * when the key is absent.
     */
    private PowerSwitchCheckBox notificationProductBtn;

    /**
     * Switch mirroring the "prefer_download_pic_useable" preference; fillUI shows it as off when
     * the key is absent.
     */
    private PowerSwitchCheckBox downloadPicBtn;

    /**
     * Last update description from a successful check, set in onAsyncTaskPostExecute; the download
     * dialog is handed the same object straight from the result list rather than through this
     * field.
     */
    private AutoUpdaterData.AutoUpdater updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载设置对应的页面
        setContentView(R.layout.activity_setting);

        // 设定在此页面不需要登录
        setMustLoginActivity(false);

        // 设定在此页面需要网络链接正常
        setMustNetworkConnected(true);

        // 设置是否需要验证中心回发的loadData是否正确
        setMustLoadDataCorrect(false);

        // 设置是否在onResume的时候重新进行数据loading
        setMustRefreshDataOnResume(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dratafen.ecplus.activity.BaseActivity#initView()
     */
    @Override
    protected void initView() {
        // The casts rely on these layout ids being a Button and two PowerSwitchCheckBox views; any
        // other view type throws ClassCastException here.
        updateBtn = (Button) findViewById(R.id.image_check_update_btn);
        notificationProductBtn = (PowerSwitchCheckBox) findViewById(R.id.sb_notification_product);
        downloadPicBtn = (PowerSwitchCheckBox) findViewById(R.id.sb_is_download_pic);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dratafen.ecplus.activity.BaseActivity#initListener()
     */
    @Override
    protected void initListener() {

        updateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each click starts a new task instance. The command string selects the branch in
                // both doAsyncTaskInBackground and onAsyncTaskPostExecute, so it must match
                // "needupdatecheck" exactly or the task does nothing visible.
                new AsyncDataTransport(SettingActivity.this.context).execute("needupdatecheck");
            }
        });

        // The listener writes with commit rather than apply so that success is known at once; on
        // failure it shows a message and sets the switch back to its previous state, keeping the
        // UI and the stored value in step.
        notificationProductBtn.setOnPowerSwitchStateChangedListener(new IPowerSwitchStateChanged() {

            @Override
            public void SwitchStateChanged(boolean switchStateAfterChanged) {

                // 1. 获取sp对象
                SharedPreferences sp_ecam = getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);

                // 2. 编辑sp对象
                SharedPreferences.Editor editor = sp_ecam.edit();

                // 3. 给sp对象赋值
                editor.putBoolean("prefer_notification_product_useable", switchStateAfterChanged);

                // 4. 提交修改
                if (!editor.commit()) {

                    showMessage("修改设置失败, 请联系服务提供商", 3);

                    // 提交不成功，退回原样
                    notificationProductBtn.setPowerSwitchState(!switchStateAfterChanged);
                }
            }
        });
        // Same write-and-revert logic as the notification switch, applied to the picture download
        // key.
        downloadPicBtn.setOnPowerSwitchStateChangedListener(new IPowerSwitchStateChanged() {

            @Override
            public void SwitchStateChanged(boolean switchStateAfterChanged) {

                // 1. 获取sp对象
                SharedPreferences sp_ecam = getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);

                // 2. 编辑sp对象
                SharedPreferences.Editor editor = sp_ecam.edit();

                // 3. 给sp对象赋值
                editor.putBoolean("prefer_download_pic_useable", switchStateAfterChanged);

                // 4. 提交修改
                if (!editor.commit()) {

                    showMessage("修改设置失败, 请联系服务提供商", 3);

                    // 提交不成功，退回原样
                    downloadPicBtn.setPowerSwitchState(!switchStateAfterChanged);
                }
            }
        });
    }

    /**
     * Update-check task. The background half returns a list whose entries are the command, then a
     * status (-1 failure, 1 success), then an error text or the update description, then, on
     * success only, the installed PackageInfo.
     */
    class AsyncDataTransport extends AsyncDataTransportHandlerExceptionTask<Object, Void, List<Object>> {

        public AsyncDataTransport(Context context) {

            super(context);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask#
         * onAsyncTaskPostExecute(java.lang.Object)
         */
        @Override
        protected void onAsyncTaskPostExecute(List<Object> result) {

            // 获取任务号
            String taskCmd = (String) result.get(0);

            /***************************************** UI操作 *****************************************/

            // 如果请求是检测软件是否有更新
            if (taskCmd.equals("needupdatecheck")) {

                // 如果返回的错误码为-1
                if ((Integer.valueOf(result.get(1).toString()) == -1)) {

                    // 显示错误信息
                    showMessage(result.get(2).toString(), 3);
                } else {

                    // Index 3 exists here because status -1 was ruled out above, and the success
                    // path is the only one that appends a fourth entry.
                    PackageInfo info = (PackageInfo) result.get(3);

                    // 保存服务中心返回的更新版本信息
                    updater = (AutoUpdaterData.AutoUpdater) result.get(2);

                    // 如果版本号不一致，表示需要更新
                    if (!updater.getFullVersion().equals(info.versionName))
                    {

                        // The check is plain string inequality between the service's full version
                        // and versionName, so any difference, newer or older, offers the update.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this.context);

                        // 设定标题
                        alertDialogBuilder.setTitle("版本检查");
                        // 显示消息
                        alertDialogBuilder.setMessage("发现新版本,是否进行更新?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            // The positive button passes result entry 2, the update description,
                            // straight to showDownloadDialog.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // 显示下载对话框
                                showDownloadDialog((AutoUpdaterData.AutoUpdater) result.get(2));
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            // Declining only closes the prompt; no download task is created.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });

                        // 生成dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // 显示dialog
                        alertDialog.show();
                    } else {

                        // 已经是最新程序，则不更新
                        showMessage(R.string.is_last_version, 3);
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask#
         * doAsyncTaskInBackground(Params[])
         */
        @Override
        protected List<Object> doAsyncTaskInBackground(Object... params) {

            // Entries are appended in a fixed order because onAsyncTaskPostExecute reads them by
            // index.
            List<Object> result = new ArrayList<Object>();

            // 取出参数1的值，表示任务号
            String taskCmd = (String) params[0];

            // 第一个添加的对象是操作
            result.add(taskCmd);

            // 下面代码是检测应用是否需要更新
            if (taskCmd.equals("needupdatecheck")) {

                // Only NameNotFoundException is handled here; it is turned into the same
                // three-entry shape, status -1 plus a message, as the no-update case.
                try {

                    // 获取当前程序版本
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

                    // 创建从服务中心更新程序的对象
                    AutoUpdaterTransport autoUpdaterTransport = new AutoUpdaterTransport(info.versionName);

                    // 同步方法，会持续进行
                    AutoUpdaterData.AutoUpdater autoUpdater = (AutoUpdaterData.AutoUpdater) autoUpdaterTransport.Query(SettingActivity.this.context, true, null);

                    // 更新没有
                    if (null == autoUpdater) {

                        // 第一个值表示错误，所以将错误号设为-1
                        result.add(-1);

                        // A null answer from Query is reported with status -1 and this text, so
                        // the UI shows it as a plain message instead of opening the update prompt.
                        result.add("您当前使用的已经是最新版本: " + info.versionName);
                    } else {

                        // 成功标志
                        result.add(1);

                        // 添加更新版本信息
                        result.add(autoUpdater);

                        // 添加当前版本号
                        result.add(info);
                    }

                } catch (PackageManager.NameNotFoundException e) {

                    // 写入记录
                    ExceptionUtils.reportError(SettingActivity.this.context, e);

                    // The error is reported and logged before becoming a -1 entry, so the UI side
                    // still receives a three-entry list it can read.
                    NLog.e(e);

                    // 版本信息未找到
                    result.add(-1);
                    result.add(e.getMessage());

                }
            }

            // For any command other than "needupdatecheck" the list holds only the command, and
            // the post-execute side does nothing with it.
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask#onAsyncTaskPreExecute
         * ()
         */
        @Override
        protected void onAsyncTaskPreExecute() {

            // 显示进度条
            showAsyncDiglog();
        }

        /**
         * Pairs with showAsyncDiglog in onAsyncTaskPreExecute to hide the progress dialog.
         */
        @Override
        protected void onAsyncTaskFinally() {

            // 隐藏进度条
            hideAsyncDiglog();
        }
    }

    /**
     * Download task. It takes one update description and writes it to update.apk under the
     * internal SD root in blocks of Constants.DOWNLOAD_BLOCK bytes. It reports percent progress to
     * the dialog views and returns true unless an exception was caught.
     */
    class DownloadAsyncTask extends AsyncDataTransportHandlerExceptionTask<AutoUpdaterData.AutoUpdater, Integer, Boolean> {

        /**
         * 进度条
         */
        private ProgressBar mProgress;

        /**
         * 下载百分比
         */
        private TextView mDownloadPercert;

        /**
         * 待安装包大小
         */
        private TextView mDownloadTotal;

        /**
         * 下载进度信息
         */
        private TextView mDownloadMessage;

         /**
         * 目标对话框
         */
        private AlertDialog mDownloadDialog;

        /**
         * 待安装包
         */
        private File mTargetFile;

        /**
         * 主要使用的上下文，用于调用一些系统服务
         */
        private Context mHostContext;

        /**
         * 设置下载对话框
         *
         * @param dialog 待保存对话框
         */
        public void setDownloadDialog(final AlertDialog dialog) {

            // Set after construction because showDownloadDialog creates the task before its dialog
            // exists; onAsyncTaskPostExecute dismisses whatever is stored here.
            this.mDownloadDialog = dialog;
        }

        /**
         * 安装包下载任务
         *
         * @param dialog          对话框
         * @param progress        进度条
         * @param downloadPercert 百分比
         * @param downloadTotal   总大小
         * @param downloadMessage 下载进度信息
         */
        public DownloadAsyncTask(AlertDialog dialog, ProgressBar progress, TextView downloadPercert, TextView downloadTotal, TextView downloadMessage, Context context) {

            // Any view argument may be null; each UI update below checks its target first, while
            // the context is used without a check.
            super(context);

            this.mDownloadDialog = dialog;
            this.mProgress = progress;
            this.mDownloadPercert = downloadPercert;
            this.mDownloadTotal = downloadTotal;
            this.mDownloadMessage = downloadMessage;
            this.mHostContext = context;
        }

        @Override
        protected void onCancelled() {

            // Shows a long toast when the task is cancelled, for example from the dialog's cancel
            // button.
            Toast.makeText(SettingActivity.this.context, SettingActivity.this.context.getString(R.string.downloadCancelled), Toast.LENGTH_LONG).show();
        }

        /**
         * 显示下载进度
         *
         * @param values 进度<0-100>
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            // values[0] is the percent sent by publishProgress, 0 to 100. Each view is updated
            // only if it was supplied.
            if (this.mProgress != null) {

                this.mProgress.setProgress(values[0]);
            }

            if (this.mDownloadPercert != null) {

                this.mDownloadPercert.setText(String.valueOf(values[0]));
            }

            if (this.mDownloadMessage != null) {

                // The percent is substituted into the donwloadProgressMessage format string.
                this.mDownloadMessage.setText(String.format(this.mHostContext.getResources().getString(R.string.donwloadProgressMessage), String.valueOf(values[0])));
            }
        }

        /**
         * 执行下载请求
         *
         * @param params 待下载更新包信息型
         *
         * @return true: 下载成功; false: 下载失败 .
         */
        @Override
        protected Boolean doAsyncTaskInBackground(AutoUpdaterData.AutoUpdater... params) {

            // 先创建一个更新包的类
            AutoUpdaterData.AutoUpdater downloadUpdater = params[0];

            // 计算一共要下载多少次
            int downloadTimes = Integer.parseInt(String.valueOf(downloadUpdater.getFileSize() / Constants.DOWNLOAD_BLOCK + (downloadUpdater.getFileSize() % Constants.DOWNLOAD_BLOCK == 0 ? 0 : 1)));

            // Declared before the try so the finally block can close the stream however the method
            // exits.
            BufferedOutputStream fileOut = null;

            // The same file is kept in mTargetFile, which onAsyncTaskPostExecute uses to start the
            // installer.
            File downloadFile = null;

            // Any exception inside, such as a failed block fetch or a short block, is caught below
            // and makes the task return false.
            try {

                // 如果SD卡中没有数据文件，则新建
                File dir = new File(FileUtil.getSdCardRootDirectory(SettingActivity.this.context, FileStorageType.InternalSd) + "/EcPlus/Update/");

                // If the directory still does not exist after this, the FileOutputStream below
                // throws and the task returns false.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                //保存的文件名

                String saveName = FileUtil.getSdCardRootDirectory(SettingActivity.this.context, FileStorageType.InternalSd) + "/EcPlus/Update/" + "update.apk";

                // The fixed name means each download truncates and replaces the previous package.
                downloadFile = this.mTargetFile = new File(saveName);

                // 要下载的文件
                fileOut = new BufferedOutputStream(new FileOutputStream(downloadFile));

                // 显示安装包的字节数(在UI线程)
                if (null != this.mDownloadTotal) {

                    // The size TextView may only be changed on the UI thread, so the text is
                    // posted there from this background method.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            mDownloadTotal.setText(String.valueOf(downloadUpdater.getFileSize()));
                        }
                    });
                }

                // downloadTimes is the block count rounded up. With a block size of 1024 and a
                // 2500-byte file, 2500/1024 = 2, plus 1 for the remainder, gives 3 passes that
                // publish 33, 66 and 100 percent. An exact multiple adds no extra block, and a
                // size of 0 gives no passes and an empty file.
                for (int downloadTime = 0; downloadTime < downloadTimes; downloadTime++) {

                    // 我们看看有没有中断，若有，则停止下载
                    if (this.isCancelled()) {

                        // Cancellation is checked once per block, so a block already started
                        // finishes first; breaking out goes straight to the return true below.
                        break;
                    }

                    // 分段缓冲区
                    byte[] tbuffer = new byte[Constants.DOWNLOAD_BLOCK];

                    // 如果是最后下一段
                    if (downloadTime == downloadTimes - 1) {

                        // The last block is sized to the remainder; in the example above that is
                        // 2500 - 2 * 1024 = 452 bytes. downloadTime is widened to long before the
                        // multiply so the offset stays exact. downloadBlock must return at least
                        // tbuffer.length bytes, or arraycopy throws and the task returns false.
                        tbuffer = new byte[Integer.parseInt(String.valueOf(downloadUpdater.getFileSize() - (long) downloadTime * Constants.DOWNLOAD_BLOCK))];
                    }

                    // 从服务中心取得这一段, 填入缓冲区
                    System.arraycopy(AutoUpdaterTransport.downloadBlock(downloadUpdater.getFullVersion(), downloadTime, Constants.DOWNLOAD_BLOCK), 0, tbuffer, 0, tbuffer.length);

                    // 写入本地文件
                    fileOut.write(tbuffer);

                    // 这一步是关键，一定要确保写入到文件里
                    fileOut.flush();

                    // 进度条
                    this.publishProgress((downloadTime + 1) * 100 / downloadTimes);
                }

                // Reached after every block has been written, or after a cancellation break.
                return true;

            } catch (Exception exp) {

                // Failures are reported and logged, then fall through to return false once finally
                // has closed the stream.
                ExceptionUtils.reportError(SettingActivity.this.context, exp);

                NLog.e(exp);

            } finally {

                if (null != fileOut) {

                    try {

                        // A close error only prints a stack trace and does not change the returned
                        // value.
                        fileOut.close();
                    } catch (IOException exp) {

                        exp.printStackTrace();
                    }
                }
            }

            return false;
        }

        @Override
        protected void onAsyncTaskPostExecute(Boolean downloadedSuccessful) {

            // The progress dialog is dismissed first, whatever the outcome.
            if (this.mDownloadDialog != null) {

                this.mDownloadDialog.dismiss();
            }

            // downloadedSuccessful is false only when the background catch ran.
            if (downloadedSuccessful) {

                Intent installApkIntent = getIntent(Intent.ACTION_VIEW);

                // The intent carries the saved file's file URI and the Android package MIME type,
                // so the system's package installer can open it.
                installApkIntent.setDataAndType(Uri.fromFile(this.mTargetFile), "application/vnd.android.package-archive");

                mHostContext.startActivity(installApkIntent);
            } else {

                Toast.makeText(SettingActivity.this.context, SettingActivity.this.context.getString(R.string.downloadPackageError), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onAsyncTaskPreExecute() {

            // 设置progressBar的一些参数
            if (this.mProgress != null) {

                // The bar is scaled to 100 to match the percentages published by the download
                // loop.
                this.mProgress.setMax(100);
                this.mProgress.setProgress(0);
            }
        }

        /**
         * Nothing to release here; the dialog is dismissed in onAsyncTaskPostExecute.
         */
        @Override
        protected void onAsyncTaskFinally() {

        }
    }

    /**
     * 显示更新下载对话框
     *
     * @param updater
     *
     */
    private void showDownloadDialog(final AutoUpdaterData.AutoUpdater updater) {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        builder.setTitle("版本更新");

        LayoutInflater factory = LayoutInflater.from(this.context);

        // This layout supplies the progress bar and the three text views that the download task
        // updates.
        final View v = factory.inflate(R.layout.dialog_progress_layout, null);

        ProgressBar mProgress = (ProgressBar) v.findViewById(R.id.dialog_progress_bar);

        TextView mDownloadPercert = (TextView) v.findViewById(R.id.dialog_progress_percent);

        TextView mDownloadTotal = (TextView) v.findViewById(R.id.dialog_total_message);

        TextView mDownloadMessage = (TextView) v.findViewById(R.id.dialog_progress_message);

        // 先设置dialog
        builder.setView(v);

        // The dialog does not exist yet, so the task is created with null and receives the dialog
        // through setDownloadDialog once it is built.
        final DownloadAsyncTask mDownloadTask = new DownloadAsyncTask(null, mProgress, mDownloadPercert, mDownloadTotal, mDownloadMessage, this.context);

        builder.setNegativeButton(this.context.getString(R.string.autoUpdaterCancelButton), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 取消
                if (mDownloadTask != null) {

                    // cancel(true) also requests an interrupt of the background thread; the loop
                    // stops when it checks cancellation at its next block.
                    mDownloadTask.cancel(true);
                }

                dialog.dismiss();
            }
        });

        AlertDialog downloadDialog = builder.create();

        downloadDialog.show();

        // Set before execute, so the reference is in place before the task can reach
        // onAsyncTaskPostExecute.
        mDownloadTask.setDownloadDialog(downloadDialog);

        // 执行
        mDownloadTask.execute(updater);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dratafen.ecplus.activity.BaseActivity#getIntentGlobalExtra()
     */
    @Override
    protected void getIntentGlobalExtra() {
    }

    /**
     * @return HashMap<String, Object> 不需要进行后台处理时,直接返回null即可
     */
    @Override
    protected HashMap<String, Object> getData() {

        // 无需此处的数据回调
        return null;
    }

    /**
     * 利用从getData获取到的后台数据,在这里进行页面的填充<br>
     *
     * @param datas 通过getData中的后台操作转递
     */
    @Override
    protected void fillUI(HashMap<String, Object> datas) {

        /************************************************ 填入配置的项目 ************************************************/
        // 取得prefer对象
        SharedPreferences prefer = context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);

        // 填充当前是否开启在有团购可购买时, 进行通知
        notificationProductBtn.setPowerSwitchState(prefer.getBoolean("prefer_notification_product_useable", true));

        // 填充是否是无图模式
        downloadPicBtn.setPowerSwitchState(prefer.getBoolean("prefer_download_pic_useable", false));
    }
}
