/*
 * AspectJ around-closure whose run ignores its argument. It passes the array given to the
 * constructor to BaseFragment.createViewInternal. That array must hold the fragment, inflater,
 * container, saved state and join point, in that order.
 */
package cc.dorledex.major1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnCreateViewClosure extends AroundClosure {
  public OnCreateViewClosure(Object[] args) {
    super(args);
  }

  @Override public Object run(Object[] args) {
    return BaseFragment.createViewInternal((BaseFragment) state[0], (LayoutInflater) state[1],
        (ViewGroup) state[2], (Bundle) state[3], (JoinPoint) state[4]);
  }
}
