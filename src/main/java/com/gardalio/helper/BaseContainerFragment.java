package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gardalio.webtic2.R;

/**
 * A tab's stack of screens, kept in this fragment's child fragment manager. The first screen is
 * the class named by the "root" argument, with the "rootArgs" bundle. While its tab is on screen
 * this container is MyStateManager's current fragment.
 */
public class BaseContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The root is added only when the frame is empty. After recreation the child fragment
        // manager has already restored the stack, so adding it again would put a second root on
        // top. With no arguments the frame stays empty.
        if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null && getArguments() != null) {
            // The root goes in without a back stack entry, so popFragment can never empty the
            // frame.
            replaceFragment(Fragment.instantiate(requireContext(), getArguments().getString("root"), getArguments().getBundle("rootArgs")), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DataManager) requireActivity().getApplicationContext()).getStateManager().setCurFragment(this);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) transaction.addToBackStack(null);
        // Allowing state loss lets a replace run after the state was saved. A change made then may
        // not survive a restore.
        transaction.replace(R.id.container_framelayout, fragment).commitAllowingStateLoss();
    }

    public void popFragment() {
        getChildFragmentManager().popBackStack();
    }
}
