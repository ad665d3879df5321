/*
 * Broadcast receiver that takes a parcelled StrategyBean from the "StrategyBean" extra and passes
 * it to the handleStrategy method of the ProtectionState singleton. A null intent, a missing
 * extra, or an extra that unparcels to null is ignored.
 */
package com.ixnetec.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvebex.sea.ProtectionState;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.StrategyBean;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class StrategyReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("StrategyBean")) {
                // If a different Parcelable type was stored under this key, the assignment throws
                // ClassCastException.
                StrategyBean strategyBean = intent.getParcelableExtra("StrategyBean");
                if (strategyBean != null) {
                    //包含策略
                    ProtectionState.Holder.INSTANCE.handleStrategy(strategyBean);
                }
            }
        }
    }

}
