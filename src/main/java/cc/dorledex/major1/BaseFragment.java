/*
 * Base for fragments that inflate the layout named by getLayoutId and keep a reference to their
 * host BaseActivity. Analytics calls and token-error dialogs are forwarded to that host, but only
 * while it is attached and, for dialogs, not finishing. View creation and setUserVisibleHint are
 * turned into paired onUserVisible(true) and onUserVisible(false) calls for subclasses.
 */
package cc.dorledex.major1;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

    protected final String logTag = getClass().getSimpleName();
    protected BaseActivity activity;
    protected View rootView;
    /**
     * Set by the first setUserVisibleHint call that arrives after the view exists. From then on,
     * only setUserVisibleHint reports visibility, and onViewCreated no longer does.
     */
    private boolean dataLoaded;
    /**
     * True between an onUserVisible(true) and the next onUserVisible(false), so a "hidden"
     * callback is sent only after a "visible" one.
     */
    private boolean visibleNotified;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataLoaded = false;
        visibleNotified = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a BaseActivity, so every fragment
        // of this type needs one.
        activity = (BaseActivity) context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    /**
     * The body of onCreateView for a woven call through OnCreateViewClosure.
     */
    static View createViewInternal(BaseFragment fragment, LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState, org.aspectj.lang.JoinPoint joinPoint) {
        // Fills rootView the same way onCreateView does, but for the given fragment, so the
        // setUserVisibleHint check sees the view on either path.
        fragment.rootView = inflater.inflate(fragment.getLayoutId(), container, false);
        return fragment.rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view, savedInstanceState);
        //若Fragment可见
        if (!dataLoaded && getUserVisibleHint()) {
            // Covers a fragment that is visible when its view is created and has not yet had a
            // hint with a view in place. Example: a hint of false before creation, then true
            // afterwards, gives a single onUserVisible(true), sent from setUserVisibleHint.
            onUserVisible(true);
            visibleNotified = true;
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view, Bundle savedInstanceState);

    protected abstract void onUserVisible(boolean start);

    /**
     * 神策：上报事件
     */
    protected void trackEvent(String event, Map<String, Object> properties) {
        if (activity != null) {
            activity.trackEvent(event, properties);
        }
    }

    /**
     * 神策：上报广告请求(AdRequest)事件
     */
    protected void trackAdRequest(String source, String placeId, int status) {
        if (activity != null) {
            activity.trackAdRequest(source, placeId, status);
        }
    }

    /**
     * 神策：上报广告反馈（AdResponse）事件
     */
    protected void trackAdResponse(String source, String placeId, String result) {
        if (activity != null) {
            activity.trackAdResponse(source, placeId, result);
        }
    }

    /**
     * 神策：上报广告Show(AdShow)事件
     */
    protected void trackAdShow(String source, String placeId, boolean isBackground) {
        if (activity != null) {
            activity.trackAdShow(source, placeId, isBackground);
        }
    }

    /**
     * 神策：上报请求广告的页面信息事件
     */
    protected void trackSpeedinAd(String pageTitle, String pageUrl, String pagePosition) {
        if (activity != null) {
            activity.trackSpeedinAd(pageTitle, pageUrl, pagePosition);
        }
    }

    protected void showDefaultTokenError(){
        if (activity != null && !activity.isFinishing()){
            activity.showDefaultTokenError();
        }
    }

    protected void showTokenErrorDialog(String msg) {
        if (activity != null && !activity.isFinishing()) {
            activity.showTokenErrorDialog(msg);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the view is inflated are ignored here. onViewCreated picks them
        // up later through getUserVisibleHint.
        if (rootView != null) {
            dataLoaded = true;
            //若Fragment可见
            if (isVisibleToUser) {
                onUserVisible(true);
                visibleNotified = true;
            } else if (visibleNotified) {
                onUserVisible(false);
                visibleNotified = false;
            }
        }
    }
}
