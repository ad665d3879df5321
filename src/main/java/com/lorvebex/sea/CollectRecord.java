/*
 * Row type for "collect_table", mapped through xUtils database annotations. Each public field is
 * one column, and _id is generated by the database. The getters and setters only read and write
 * those fields, with no checks or conversion.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@ModuleAnnotation("wxgz_safe_main_aar-release")
@Table(name = "collect_table")
public class CollectRecord {
    /**
     * With autoGen the database supplies this value, so a newly built record holds the Java
     * default 0 until an id is assigned.
     */
    @Column(isId = true, name = "_id", autoGen = true)
    public long id;

    @Column(name = "c_data")
    public String data;

    @Column(name = "c_timestamp")
    public long timestamp;

    @Column(name = "c_type")
    public int type;

    /**
     * expint1, expand1 and expand2 are generic extra columns, and nothing here gives them a fixed
     * meaning.
     */
    @Column(name = "c_expint1")
    public int expint1;

    @Column(name = "c_expand1")
    public String expand1;

    @Column(name = "c_expand2")
    public String expand2;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExpand1() {
        return expand1;
    }

    public void setExpand1(String s) {
        this.expand1 = s;
    }

    public String getExpand2() {
        return expand2;
    }

    public void setExpand2(String s) {
        this.expand2 = s;
    }

    public int getExpint1() {
        return expint1;
    }

    public void setExpint1(int i) {
        this.expint1 = i;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints only id, data, timestamp and type under the label DataDbBean, leaving out the
        // three extra columns.
        return "DataDbBean{" +
                "id=" + id +
                ", data='" + data + '\'' +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }
}
