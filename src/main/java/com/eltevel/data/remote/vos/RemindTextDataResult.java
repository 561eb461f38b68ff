/*
 * Reminder payload chosen by DataResult when "@class" is "RemindText".
 */
package com.eltevel.data.remote.vos;

import java.util.List;

/**
 * Description : 提醒文本Data
 */
public class RemindTextDataResult extends DataResult {
    public List<Integer> personIds;// 参会人员id
}
