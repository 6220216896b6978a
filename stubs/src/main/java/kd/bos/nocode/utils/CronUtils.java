// Stand-in for the Kingdee Cosmic platform: cron expressions for timed processes.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.nocode.entity.WfTriggerTime;

public final class CronUtils {
    private CronUtils() {
    }

    /** One Quartz expression per date ("HH:mm" time; dates: weekday 1-7, day of month, or "MM-dd"). */
    public static List<String> buildCronExpression(WfTriggerTime t) {
        String[] hm = (t.getTime() == null || t.getTime().isEmpty() ? "0:0" : t.getTime()).split(":");
        String at = String.format("0 %d %d", Integer.parseInt(hm[1]), Integer.parseInt(hm[0]));
        List<String> out = new ArrayList<>();
        List<String> dates = t.getDate() == null || t.getDate().isEmpty() ? Collections.singletonList("1") : t.getDate();
        for (String d : dates) {
            switch (t.getLoopTypeEnum()) {
                case WEEK:
                    out.add(at + " ? * " + d);
                    break;
                case MONTH:
                    out.add(at + " " + d + " * ?");
                    break;
                case YEAR:
                    String[] md = d.split("-");
                    out.add(at + " " + Integer.parseInt(md[1]) + " " + Integer.parseInt(md[0]) + " ?");
                    break;
                default:
                    return Collections.singletonList(at + " * * ?");
            }
        }
        return out;
    }
}
