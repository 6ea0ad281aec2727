// Stands for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions 0.10.x, not served anywhere):
// asks the system for runtime permissions (ContextCompat.checkSelfPermission first, then
// Fragment.requestPermissions through a headless fragment) and emits the answers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    static final String TAG = RxPermissions.class.getSimpleName();

    private final FragmentManager fragmentManager;
    private RxPermissionsFragment fragment;

    public RxPermissions(@NonNull FragmentActivity activity) {
        fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(@NonNull Fragment fragment) {
        fragmentManager = fragment.getChildFragmentManager();
    }

    private RxPermissionsFragment getFragment() {
        if (fragment == null) {
            fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        }
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Emits true when every permission is granted, false otherwise. */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).toList().map(list -> {
            for (Permission p : list) {
                if (!p.granted) return false;
            }
            return true;
        }).toObservable();
    }

    /** Emits one {@link Permission} for each requested permission. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> requestImplementation(permissions));
    }

    /** Emits one {@link Permission} standing for all of them (granted only when all are). */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        return requestEach(permissions).toList().map(list -> {
            StringBuilder names = new StringBuilder();
            boolean granted = true;
            boolean rationale = false;
            for (Permission p : list) {
                if (names.length() > 0) names.append(", ");
                names.append(p.name);
                granted &= p.granted;
                rationale |= p.shouldShowRequestPermissionRationale;
            }
            return new Permission(names.toString(), granted, rationale);
        }).toObservable();
    }

    private Observable<Permission> requestImplementation(String... permissions) {
        RxPermissionsFragment f = getFragment();
        List<Observable<Permission>> list = new ArrayList<>(permissions.length);
        List<String> unrequested = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(f.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                list.add(Observable.just(new Permission(permission, true, false)));
                continue;
            }
            PublishSubject<Permission> subject = f.getSubject(permission);
            if (subject == null) {
                unrequested.add(permission);
                subject = PublishSubject.create();
                f.setSubject(permission, subject);
            }
            list.add(subject);
        }
        if (!unrequested.isEmpty()) {
            f.requestPermissionsFromSystem(unrequested.toArray(new String[0]));
        }
        return Observable.concat(Observable.fromIterable(list));
    }
}
