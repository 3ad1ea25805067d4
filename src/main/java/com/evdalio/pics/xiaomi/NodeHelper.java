/*
 * Drives one paired wearable through the xms wearable APIs. init finds the first connected device,
 * checks or requests the device-manager and notify permissions, confirms the watch app is
 * installed, and reports through the stored callbacks. sendFile then streams a string to that
 * device: it launches a watch page, sends a JSON "start" message and waits for "ready". After that
 * it sends fixed-size chunks one at a time, each released by the watch's acknowledgement, and
 * finishes with "end". init and sendFile are rejected while another operation is running, and
 * every task result is posted to the main thread. init has to finish first, because only it sets
 * nodeId.
 */
package com.evdalio.pics.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdalio.pics.view.TaskListener;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;
import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NodeHelper {
    Context context;
    NodeApi nodeApi;
    AuthApi authApi;

    public static final int ERROR_BUSY = 0;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_ING = 1;
    /**
     * Filled by init from the first connected node, with every space removed; it stays empty until
     * then.
     */
    public String nodeName = ""; // device name

    /**
     * Set to STATE_ING when an operation starts. It returns to STATE_NORMAL through onSucc or
     * onError, at the end of a transfer, or through cancelUploadFile. The relaunch thread reads it.
     */
    volatile int state = STATE_NORMAL;
    /**
     * The anonymous listeners inside sendFile read this field when they fire, so a later sendFile
     * changes what an older listener sees.
     */
    PushPojo pushPojo = null;

    MessageApi messageApi;
    NotifyApi notifyApi;
    /**
     * Set only on init's success path and used by every launch, listener and send, so sendFile
     * depends on init having completed.
     */
    String nodeId; // device id
    /**
     * The last progress percent reported, so equal values computed for consecutive chunks are
     * reported only once.
     */
    int lastPercent = 0;
    TaskListener successCb;
    TaskListener errorCb;
    /**
     * Bound to the main looper; cancelUploadFile clears everything posted on it.
     */
    Handler startHandler; // posts the transfer's "start" messages

    /**
     * Only fetches the API clients and creates the handler; no device is contacted until init.
     */
    public NodeHelper(Context context) {
        this.context = context;
        nodeApi = Wearable.getNodeApi(context);
        authApi = Wearable.getAuthApi(context);
        messageApi = Wearable.getMessageApi(context);
        notifyApi = Wearable.getNotifyApi(context);
        startHandler = new Handler(context.getMainLooper());
    }

    /**
     * Possible results: CONNECT when there is no device or the lookup fails, PERMISSION when the
     * request fails, NOTINSTALL or SEARCH from the install check, and otherwise SUCCESS to
     * successCb. Each of these ends the busy state.
     */
    public void init(TaskListener successCb, TaskListener errorCb) {
        // Checked before the callbacks are replaced, so a rejected call cannot redirect the
        // running operation's results.
        if (isBusy()) {
            onBusy(errorCb);
            return;
        }
        this.successCb = successCb;
        this.errorCb = errorCb;
        // Marked busy before the asynchronous lookup, so calls made while it is pending are
        // rejected.
        state = STATE_ING;
        nodeApi.getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                if (nodes == null || nodes.size() == 0) {  // 未连接设备
                    onError(TASK_CODE.CONNECT, null);
                    return;
                }
                // With several connected devices, only the first one listed is used.
                nodeId = nodes.get(0).id;
                nodeName = nodes.get(0).name.replaceAll(" ", "");
                checkPermission();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onError(TASK_CODE.CONNECT, null);
            }
        });
    }

    /**
     * sendStr must be non-null, because its length drives the chunk count.
     */
    public void sendFile(String sendStr, String pagePath, String fileName, String aimPath, TaskListener taskSuccessCb, TaskListener taskErrorCb) {
        if (isBusy()) {
            onBusy(taskErrorCb);
            return;
        }
        state = STATE_ING;
        pushPojo = new PushPojo();
        pushPojo.taskSuccessCb = taskSuccessCb;
        pushPojo.taskErrorCb = taskErrorCb;
        pushPojo.allLength = sendStr.length();
        pushPojo.pagePath = pagePath;
        pushPojo.fileName = fileName;
        pushPojo.aimPath = aimPath;
        pushPojo.sendStr = sendStr;
        // Must follow the sendStr assignment, because reset divides its length by the chunk size.
        // For example, 25,000 chars at 10,240 per chunk give ceil(2.44) = 3 chunks.
        pushPojo.reset();
        // If the page fails to open, LANUCH goes to the transfer's error callback and the busy
        // state ends.
        nodeApi.launchWearApp(nodeId, pushPojo.pagePath).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                // A second copy of "start". The first goes out after 1 s and this one after 3 s,
                // unless "ready" arrives first and removes it.
                Runnable startRetry = new Runnable() {
                    @Override
                    public void run() {
                        MsgPojo startPojo = new MsgPojo();
                        startPojo.c = "start";
                        startPojo.d = pushPojo.aimPath;
                        startPojo.f = pushPojo.fileName;
                        startPojo.n = pushPojo.packLength;
                        sendMsg(startPojo);
                    }
                };
                startHandler.postDelayed(startRetry, 3000);
                OnMessageReceivedListener messageListener = new OnMessageReceivedListener() {
                    @Override
                    public void onMessageReceived(String dId, byte[] data) {
                        try {
                            String receivedData = new String(data, "utf-8");
                            Log.i("收到消息--------》", receivedData);
                            // Replies are parsed as JSON into MsgPojo; only c and n are read.
                            MsgPojo msgPojo = JSONObject.parseObject(receivedData, MsgPojo.class);
                            // "ready" removes the pending start copy, sends chunk 0 with index 0
                            // and reports 0% progress.
                            if ("ready".equals(msgPojo.c)) {
                                startHandler.removeCallbacks(startRetry);
                                MsgPojo dataPojo = new MsgPojo();
                                dataPojo.c = "d";
                                dataPojo.d = pushPojo.getSubStr(0);
                                dataPojo.n = 0;
                                sendMsg(dataPojo);
                                lastPercent = 0;
                                onSucc(pushPojo, TASK_CODE.PROCESS_PUSH, 0);
                                // While the helper stays busy, this thread relaunches the watch
                                // page on the replying device every 2 s. It stops once state is no
                                // longer STATE_ING: at the end of the transfer, on an error or
                                // after cancelUploadFile.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (isBusy()) {
                                            try {
                                                Thread.sleep(2000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            nodeApi.launchWearApp(dId, pushPojo.pagePath);

                                        }
                                    }
                                }).start();
                            } else if ("d".equals(msgPojo.c)) {
                                // A "d" reply acknowledges chunk n, so the next chunk is n + 1.
                                // Each chunk goes out only after the previous one is acknowledged.
                                int nextNum = msgPojo.n + 1;
                                if (nextNum < pushPojo.packLength) {
                                    MsgPojo dataPojo = new MsgPojo();
                                    dataPojo.c = "d";
                                    dataPojo.n = nextNum;
                                    dataPojo.d = pushPojo.getSubStr(nextNum);
                                    sendMsg(dataPojo);
                                    // Rounded up: with 3 chunks, the acks of chunks 0 and 1 give
                                    // ceil(33.3) = 34 and ceil(66.7) = 67, and the ack of chunk 2
                                    // finishes at 100.
                                    int nowPercent = (int) Math.ceil((double) nextNum * 100 / pushPojo.packLength);
                                    if (nowPercent != lastPercent) {
                                        lastPercent = nowPercent;
                                        onSucc(pushPojo, TASK_CODE.PROCESS_PUSH, nowPercent);
                                    }
                                } else {
                                    // The last chunk has been acknowledged, so "end" is sent and
                                    // 100 and then SUCCESS go to the transfer's success callback.
                                    // With an empty sendStr, packLength is 0 and chunk 0 is the
                                    // empty string, so its ack lands here directly.
                                    MsgPojo endPojo = new MsgPojo();
                                    endPojo.c = "end";
                                    sendMsg(endPojo);
                                    onSucc(pushPojo, TASK_CODE.PROCESS_PUSH, 100);
                                    onSucc(pushPojo, TASK_CODE.SUCCESS, null);
                                    // The progress overload of onSucc leaves state untouched, so
                                    // the transfer is freed here, which also stops the relaunch
                                    // thread.
                                    state = STATE_NORMAL;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Registered after the 3 s retry is posted but before the 1 s start runs. A
                // registration failure reports LISTENER and frees the helper.
                messageApi.addListener(nodeId, messageListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onError(pushPojo, TASK_CODE.LISTENER, null);
                    }
                });
                // The first "start", carrying the target path in d, the file name in f and the
                // chunk count in n.
                startHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MsgPojo startPojo = new MsgPojo();
                        startPojo.c = "start";
                        startPojo.d = pushPojo.aimPath;
                        startPojo.f = pushPojo.fileName;
                        startPojo.n = pushPojo.packLength;
                        sendMsg(startPojo);
                    }
                }, 1000);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onError(pushPojo, TASK_CODE.LANUCH, null);
            }
        });
    }

    private void checkPermission() {
        Permission[] permissions = {Permission.DEVICE_MANAGER, Permission.NOTIFY};
        authApi.checkPermissions(nodeId, permissions).addOnSuccessListener(new OnSuccessListener<boolean[]>() {
            @Override
            public void onSuccess(boolean[] result) {
                // The two flags are read in the order the permissions are listed. Both true leads
                // to the install check; anything else, including a failed check, asks for
                // permission.
                if (result[0] && result[1]) {
                    checkAppInstalled();
                } else {
                    requestPermission();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                requestPermission();
            }
        });
    }

    private void requestPermission() {
        Permission[] permissions = {Permission.DEVICE_MANAGER, Permission.NOTIFY};
        authApi.requestPermission(nodeId, permissions).addOnSuccessListener(new OnSuccessListener<Permission[]>() {
            @Override
            public void onSuccess(Permission[] permissions) {
                // Any successful request moves on to the install check, whatever permissions it
                // returns.
                checkAppInstalled();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onError(TASK_CODE.PERMISSION, null);
            }
        });
    }

    private void checkAppInstalled() {
        nodeApi.isWearAppInstalled(nodeId).addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isInstalled) {
                // SUCCESS here completes init and goes to the stored successCb.
                if (isInstalled) {
                    onSucc(TASK_CODE.SUCCESS, null);
                } else {
                    onError(TASK_CODE.NOTINSTALL, null);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onError(TASK_CODE.SEARCH, null);
            }
        });
    }

    /**
     * Registers a listener that shows a toast on any incoming message, then sends the bytes of a
     * fixed string and a fixed notification to nodeId.
     */
    private void bindMsgListener() {
        OnMessageReceivedListener messageListener = new OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(String s, byte[] bytes) {
                com.evdalio.pics.utils.MessageUtil.showToast(context, "收到\u2f3f表端应\u2f64发来的消息");
            }
        };
        messageApi.addListener(nodeId, messageListener).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                com.evdalio.pics.utils.MessageUtil.showToast(context, "添加消息监听成功");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                com.evdalio.pics.utils.MessageUtil.showToast(context, "消息监听失败");
            }
        });
        String content = "abc";
        try {
            sendMsg(content.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendNotify();
    }

    /**
     * A send failure is only shown as a toast; state and the task callbacks are left as they are.
     */
    private void sendMsg(byte[] msg) {
        messageApi.sendMessage(nodeId, msg).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                com.evdalio.pics.utils.MessageUtil.showToast(context, " 发送数据失败");
            }
        });
    }

    private void sendNotify() {
        notifyApi.sendNotify(nodeId, "title", "message222").addOnSuccessListener(new OnSuccessListener<Status>() {
            @Override
            public void onSuccess(Status status) {
                if (status.isSuccess()) {
                    com.evdalio.pics.utils.MessageUtil.showToast(context, " 发送通知成功");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                com.evdalio.pics.utils.MessageUtil.showToast(context, " 发送通知失败");
            }
        });
    }

    /**
     * state is reset at once, before the posted callback runs on the main thread. The callback
     * reads successCb when it runs.
     */
    private void onSucc(TASK_CODE taskCode, Object data) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successCb.onTaskResult(taskCode, data);
            }
        });
        state = STATE_NORMAL;
    }

    private void onError(TASK_CODE taskCode, Object data) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                errorCb.onTaskResult(taskCode, data);
            }
        });
        state = STATE_NORMAL;
    }

    /**
     * Used for progress and transfer results; unlike the other overloads, it leaves state
     * unchanged.
     */
    private void onSucc(PushPojo pushPojo, TASK_CODE taskCode, Object data) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pushPojo.taskSuccessCb.onTaskResult(taskCode, data);
            }
        });
    }

    /**
     * A busy rejection goes to the caller's own listener and leaves the running operation alone.
     */
    private void onBusy(TaskListener cb) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onTaskResult(TASK_CODE.BUSY, null);
            }
        });
    }

    /**
     * Goes to the transfer's own error callback rather than the errorCb from init.
     */
    private void onError(PushPojo pushPojo, TASK_CODE taskCode, Object data) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pushPojo.taskErrorCb.onTaskResult(taskCode, data);
            }
        });
        state = STATE_NORMAL;
    }

    public boolean isBusy() {
        return state == STATE_ING;
    }

    public void removeMsgListener() {
        messageApi.removeListener(nodeId);
    }

    /**
     * Drops the pending "start" messages and the message listener, tells the watch to abort with
     * an "error" message and frees the helper, which also stops the relaunch loop.
     */
    public void cancelUploadFile() {
        startHandler.removeCallbacksAndMessages(null);
        removeMsgListener();
        MsgPojo errorPojo = new MsgPojo();
        errorPojo.c = "error";
        // Sent after the listener is removed, so any reply to it is not handled by the transfer
        // listener.
        sendMsg(errorPojo);
        state = STATE_NORMAL; // 重置为正常
    }

    private void sendMsg(MsgPojo msgPojo) {
        try {
            if ("d".equals(msgPojo.c)) {
                // Chunks are not sent as JSON but as "d", an eight-digit zero-padded index, then
                // the data. For n = 2, 100000000 + 2 gives "100000002" and substring(1) leaves
                // "00000002", so the message begins "d00000002". Indexes up to 99,999,999 keep
                // eight digits.
                String str = "d" + (100000000 + msgPojo.n + "").substring(1) + msgPojo.d;
                Log.i("发送消息：", str);
                sendMsg(str.getBytes("utf-8"));
            } else {
                Log.i("发送消息：", JSON.toJSONString(msgPojo));
                // Every other command goes out as the JSON of its MsgPojo.
                sendMsg(JSON.toJSONString(msgPojo).getBytes("utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
