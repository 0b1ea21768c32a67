/*
 * Counts down a group of file fetches and schedules the completion callback once all of them have
 * reported. Each listener passes loaded results to the fetch job's outer object. It then
 * decrements a counter it shares with its sibling listeners. The listener whose decrement reaches
 * zero posts the success task to the outer result dispatcher. Under the WARN policy an error is
 * logged and counted as finished; under any other policy the failure task is posted at once.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCompletionListener implements FetchCallback
{
    final FetchJob fetchJob;

    /**
     * Shared by every listener of one fetch group; it holds the number of outstanding fetches.
     */
    final AtomicInteger fetchesRemaining;

    final CompletionCallback completionCallback;

    final FailurePolicy failurePolicy;

    FetchCompletionListener(final FetchJob fetchJob, final AtomicInteger fetchesRemaining, final CompletionCallback completionCallback, final FailurePolicy failurePolicy)
    {
        this.fetchJob = fetchJob;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void onLoaded(final String url, final Set<String> result)
    {
        fetchJob.outer.onFileLoaded(url, result);
        // decrementAndGet is atomic, so two listeners finishing together cannot both see zero.
        // With a counter at 3, only the third report posts success.
        if (fetchesRemaining.decrementAndGet() == 0)
        {
            fetchJob.outer.resultDispatcher.execute(completionCallback.success());
        }
    }

    private static final String TAG;

    static
    {
        // the string is kept obfuscated and decoded when the class is loaded
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        TAG = new String(chars).intern();
    }

    @Override
    public void onError(final String url)
    {
        // Under WARN a failed fetch counts like a finished one, so the group can still end in
        // success; other policies post failure without touching the counter.
        if (failurePolicy == FailurePolicy.WARN)
        {
            // LogTags.TAG is the log tag and this class's TAG is the message text.
            Logger.logWarningForced(LogTags.TAG, TAG);
            if (fetchesRemaining.decrementAndGet() != 0) return;
            fetchJob.outer.resultDispatcher.execute(completionCallback.success());
            return;
        }
        fetchJob.outer.resultDispatcher.execute(completionCallback.failure());
    }
}
