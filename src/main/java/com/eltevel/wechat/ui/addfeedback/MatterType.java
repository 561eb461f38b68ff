/*
 * Wraps a MatterTypeResult by copying its id, name and code; the picker shows the name, and the
 * presenter submits the id as the feedback type.
 */
package com.eltevel.wechat.ui.addfeedback;

import com.eltevel.data.remote.vos.MatterTypeResult;
import com.eltevel.wechat.widget.TimePicker.model.IPickerViewData;

public class MatterType implements IPickerViewData {
    public long id;
    public String name;
    public String code;

    public MatterType(MatterTypeResult result) {
        id = result.id;
        name = result.name;
        code = result.code;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
