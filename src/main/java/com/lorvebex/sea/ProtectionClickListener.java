/*
 * Click handler for the floating protection view. It marks ProtectionState inactive and passes the
 * strategy's left-button click info to ProtectionState when that info exists. It then resets the
 * state, hides the view, and clears the controller's strategy and image file. WsActionMonitor
 * enter and exit calls bracket the whole handler.
 */
package com.lorvebex.sea;

import android.view.View;

import com.wangsu.apm.agent.impl.instrumentation.cub.WsActionMonitor;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.Incident;
import com.ixnetec.sdk.entity.StrategyBean;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public
class ProtectionClickListener
        implements View.OnClickListener {
    public final FloatViewManager controller;

    public ProtectionClickListener(FloatViewManager fvc) {
        super();
        controller = fvc;
    }

    @Override
    public void onClick(View v) {
        WsActionMonitor.onClickEventEnter(this, "com.lorvebex.sea.n6", v);
        ProtectionState.Holder.INSTANCE.active = false;
        StrategyBean strategyBean = controller.strategy;
        // A missing strategy or left button skips only the click-info step, and reset, hide and
        // clearing still run.
        if (strategyBean != null) {
            Incident incident = strategyBean.leftButton;
            if (incident != null) {
                ProtectionState.Holder.INSTANCE.handleClickInfo(incident.clickInfo);
            }
        }

        ProtectionState.Holder.INSTANCE.reset();
        controller.hide();
        FloatViewManager f = controller;
        f.strategy = null;
        f.imageFile = null;
        WsActionMonitor.onClickEventExit(this);
    }
}
