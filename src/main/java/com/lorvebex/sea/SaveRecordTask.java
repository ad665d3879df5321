/*
 * Stores one collected record in the local database on a background thread and, for types 51 and
 * 52, also uploads it through ReportManager. The constructor fills the record with the data, the
 * current time and the type. doBackground saves it, and onSuccess or onError hand the same record
 * and listener to the subclass's onFinished.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.service.OnResponseListener;
import org.xutils.common.task.AbsTask;
import org.xutils.ex.DbException;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class SaveRecordTask extends AbsTask<CollectRecord> {

    public final CollectRecord record = new CollectRecord();
    public OnResponseListener<String> listener;

    public SaveRecordTask(final String data, final int type, final OnResponseListener<String> listener) {
        this.record.data = data;
        this.record.timestamp = TimeUtil.nowMillis();
        this.record.type = type;
        this.listener = listener;
    }

    @Override
    public final CollectRecord doBackground() {
        try {
            // A failed save is ignored, so the upload below still runs with whatever id the record
            // holds.
            saveRecord();
        } catch (DbException ignored) {
        }
        if (record.type == 51 || record.type == 52) {
            // The listener goes to the upload, so it is also passed on to onFinished.
            ReportManager.Holder.INSTANCE.uploadWithListener(record.type, record.data, record.id, listener);
        }
        return record;
    }

    @Override
    public final void onSuccess(CollectRecord record) {
        // onSuccess and onError both report the same record field, so subclasses get one callback
        // whatever the outcome.
        onFinished(record, listener);
    }

    @Override
    public final void onError(Throwable ex, boolean isCallbackError) {
        onFinished(record, listener);
    }

    public abstract void onFinished(final CollectRecord record, final OnResponseListener<String> listener);

    public final void saveRecord() throws DbException {
        // Rows of the same type are read oldest first, so index 0 is the oldest.
        String expr = "c_type = " + record.type + "  order by c_timestamp asc";
        List<CollectRecord> records = WxgzHelper.getDb().selector(CollectRecord.class).expr(expr).findAll();
        // At most two rows are kept per type. With 0 or 1 rows the record is inserted, and
        // saveBindingId writes the new id back into it. With 2 or more, the oldest row's id is
        // reused and only its data and timestamp are overwritten. Example: three saves of type 7
        // give two inserts, then an overwrite of the first row.
        if (records != null && records.size() >= 2) {
            CollectRecord old = records.get(0);
            record.id = old.id;
            WxgzHelper.getDb().update(record, "c_data", "c_timestamp");
        } else {
            WxgzHelper.getDb().saveBindingId(record);
        }
    }
}
