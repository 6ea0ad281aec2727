// Stands for com.tbruyelle.rxpermissions2.RxPermissionsFragment (RxPermissions 0.10.x): the
// headless fragment that asks the system for runtime permissions and hands back the answers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {
    static final int PERMISSIONS_REQUEST_CODE = 42;

    /** Pending requests: one subject per permission name, completed when the system answers. */
    private final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

    public RxPermissionsFragment() {
    }

    PublishSubject<Permission> getSubject(String permission) {
        return subjects.get(permission);
    }

    void setSubject(String permission, PublishSubject<Permission> subject) {
        subjects.put(permission, subject);
    }

    void requestPermissionsFromSystem(String[] permissions) {
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;
        for (int i = 0; i < permissions.length; i++) {
            PublishSubject<Permission> subject = subjects.remove(permissions[i]);
            if (subject == null) continue;
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            boolean rationale = shouldShowRequestPermissionRationale(permissions[i]);
            subject.onNext(new Permission(permissions[i], granted, rationale));
            subject.onComplete();
        }
    }
}
