/*
 * Shop screen that opens the shop page in an external viewer as soon as the fragment is created,
 * and also loads the same page in an embedded WebView with JavaScript enabled. Its view adds a
 * button that opens the page externally again and a row that acts like the back key.
 */
package com.prirero.mouthcam.v2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.prirero.mouthcam.R;
import com.google.android.material.button.MaterialButton;

public class ShopFragment extends Fragment {

    WebView webView;
    MaterialButton btn_open_shop;
    LinearLayout ll_back_to_home;

    public ShopFragment() {
        // Required empty public constructor
    }

    public static ShopFragment newInstance(String param1, String param2) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs each time the fragment is created, including when the system recreates it, and
        // before any view exists.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.dentalcare.example/patient/shop/index")));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        webView = view.findViewById(R.id.webView);
        btn_open_shop = view.findViewById(R.id.btn_open_shop);
        ll_back_to_home =  view.findViewById(R.id.ll_back_to_home);

        btn_open_shop.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.dentalcare.example/patient/shop/index")));
        });
        ll_back_to_home.setOnClickListener(v -> {
            // Delegating to the activity's onBackPressed gives the same handling as pressing back.
            getActivity().onBackPressed();
        });
        // JavaScript is enabled before loadUrl so that scripts already run on the first page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://app.dentalcare.example/patient/shop/index");
        return view;
    }
}
