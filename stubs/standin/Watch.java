package standin;

import android.content.Context;
import android.content.Intent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Android Wear watch and its heart-rate sensor, a device this machine lacks. A
 * run or a test hands it readings; each measuring call takes the next one, or none when none was
 * handed. Like a watch, it answers with a message back to the phone: the reply intent, started as
 * a service with the reading in "heartRate" (-1 for no reading).
 */
public class Watch {
    private static final Queue<Integer> sReadings = new ConcurrentLinkedQueue<>();

    public static void handReading(int heartRate) {
        sReadings.add(heartRate);
    }

    public static void measureHeartRate(Context context, Intent reply) {
        Integer reading = sReadings.poll();
        reply.putExtra("heartRate", reading == null ? -1 : reading);
        context.startService(reply);
    }
}
