// Stand-in for Luban's OnCompressListener (top.zibin.luban), written from the project's callers
// (MoreFragment, UserInfoSettingActivity): told on the main thread when Luban.launch() starts, and
// with the compressed file or the error when it ends.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
