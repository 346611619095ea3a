package cn.sollelor.fenbeiyi.data;

/**
 * Holds one row of the record table. db_frame is the stored text split at commas.
 */
public class RecordInfo {
    //id
    public int id;
    //记录创建时间
    public Long time;
    //记录时长
    public int duration;
    //录音文件路径
    public String file_name;
    //db最大值
    public int dB_max;
    //db最小值
    public int dB_min;
    //db平均值
    public int dB_avg;
    //db帧数组
    public String[] db_frame;
    //标记
    public String note = "";
}
