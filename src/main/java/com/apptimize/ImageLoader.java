/*
 * Fetches the images that experiment actions refer to and keeps them in memory as drawables,
 * notifying each caller's task once they are ready. resolveUris turns actions into URIs.
 * dispatchLoad then marks each uncached URI pending and sends it either to the listener, for one
 * scheme, or to the image cache, for two others. Every outcome ends in finishLoad, which records
 * the drawable, clears the pending mark and timeout, then flushes the waiting tasks once nothing
 * is pending. A failed load raises latestRequestId to the newest request id, so tasks issued up to
 * then are cancelled instead of run.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for downloading an experiment's images.
 */
public class ImageLoader
implements LifecycleCallbacks, ImageSource
{
    static final String TAG = ImageLoader.class.getSimpleName();

    /** A map of URIs to their decoded bitmaps. */
    final Map<URI, Drawable> cachedDrawables = new ConcurrentHashMap<URI, Drawable>();

    /** A map of Drawable objects to their URIs. */
    final Map<Drawable, URI> uriByDrawable = Collections.synchronizedMap(new WeakHashMap<Drawable, URI>());

    // URIs that are being fetched but not yet in cachedDrawables
    private final Set<URI> pendingUris = Collections.newSetFromMap(new ConcurrentHashMap<URI, Boolean>());

    // Timeouts for URIs that were requested from the listener
    /** A map URIs to {@link ScheduledFuture} instances. */
    private final Map<URI, ScheduledFuture<?>> pendingTimeouts = new ConcurrentHashMap<URI, ScheduledFuture<?>>();

    // Request ids; callbacks of requests up to latestRequestId are reported as failed
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Request ids come from incrementAndGet, so the first is 1. Starting this at -1 lets every
     * task run until a failed load raises it.
     */
    private final AtomicInteger latestRequestId = new AtomicInteger(-1);

    // A collection of requests that are waiting for pending fetches
    // to complete before we report back to the caller.
    private final Map<Integer, Task> pendingCallbacks = new ConcurrentHashMap<Integer, Task>();

    /**
     * Cache for image data
     */
    final DiskCache diskCache = new DiskCache(this);

    /**
     * The ImageCache fetching the bitmaps. */
    final ImageCache bitmapFetcher;

    /**
     * Supplies the Resources used by getResources and by the BitmapDrawables built in
     * onBitmapLoaded.
     */
    private final Context appContext;

    final SdkContext lifecycleProvider;

    private final UriCollector uriCollector;

    final Experiment resultReporter;

    final Experiment resultTracker;

    /**
     * Set by setListener. scheduleLoad uses it only when it is non-null and active; otherwise the
     * URI finishes at once without a bitmap.
     */
    ImageListener listener;

    /**
     * Maps each supported scheme name to a handler that writes into the shared uriCollector.
     * resolveUris handles only requests whose type is a key here.
     */
    private final Map<String, ValueHandler> typeHandlers;

    public static boolean strictMode;

    /**
     * Create a new instance.
     *
     * @param appContext A context; its application context is kept.
     * @param ioExecutor The executor handed to the image cache.
     * @param requestOpts The request configuration handed to the image cache.
     * @param lifecycleProvider The SDK context.
     */
    public ImageLoader(Context appContext,
                       ExecutorService ioExecutor,
                       RequestConfig requestOpts,
                       SdkContext lifecycleProvider)
    {
        this.appContext = appContext.getApplicationContext();
        this.lifecycleProvider = lifecycleProvider;
        // diskCache is set by a field initializer, so it already exists when handed to the image
        // cache here. The cache and this loader share one disk cache, and the cache gets
        // FetchCallbacks bound to this instance.
        bitmapFetcher = new ImageCache(new FetchCallbacks(this), appContext, ioExecutor, requestOpts, diskCache);

        uriCollector = new UriCollector(this);
        typeHandlers = new HashMap<String, ValueHandler>();

        // Each supported scheme gets its own handler, and all of them feed the one uriCollector
        // created just above.
        for(String type : SUPPORTED_SCHEMES)
        {
            typeHandlers.put(type, ValueHandler.create(uriCollector));

            if(ImageLoader.strictMode)
            {
                break;
            }
        }

        // If binding throws NoSuchMethodException, the error is logged and a field whose binding
        // did not finish stays null. The final fields are still assigned exactly once below.
        Experiment reporter = null;
        Experiment experiment = null;

        try
        {
            reporter = new LoaderFactory(this).bind(decodedStrings[18], ImageLoader.class.getDeclaredMethod("", String.class)).build(lifecycleProvider.getDispatcher());
            experiment = new LoaderFactory(this).bind(decodedStrings[16], ImageLoader.class.getDeclaredMethod("", String.class)).build(lifecycleProvider.getDispatcher());
        }
        catch (NoSuchMethodException e)
        {
            Logger.logErrorForcedThrowable(TAG, decodedStrings[17], e);
        }

        resultReporter = reporter;
        resultTracker = experiment;
    }

    /**
     * Releases the cached data of the image at the given URI.
     */
    private void releaseImage(String uriString)
    {
        // A string that does not parse as a URI is only logged, and nothing is released.
        URI uri = null;

        try
        {
            uri = new URI(uriString);
        }
        catch (URISyntaxException e)
        {
            Logger.logWarningForcedThrowable(TAG, decodedStrings[1], e);
        }

        if(null != uri)
        {
            diskCache.release(uri);
        }
    }

    /**
     * Loads the image at the given URI again.
     */
    private void reloadImage(String uriString)
    {
        // The dispatcher is reset before parsing, so the reset happens even when the string is not
        // a valid URI.
        lifecycleProvider.getDispatcher().reset();

        URI uri = null;

        try
        {
            uri = new URI(uriString);
        }
        catch (URISyntaxException e)
        {
            Logger.logWarningForcedThrowable(TAG, decodedStrings[0], e);
        }

        if(null != uri)
        {
            // The single URI goes straight to dispatchLoad, skipping the empty-list shortcut in
            // loadUris, with an ImageReloadCallback as its completion task.
            final List<URI> uris = new LinkedList<URI>();
            uris.add(uri);

            dispatchLoad(uris, new ImageReloadCallback(this));
        }
    }

    /**
     * Returns the {@link Resources} instance from the initial Context.
     *
     * @return The Resources instance.
     */
    public Resources getResources()
    {
        return appContext.getResources();
    }

    /**
     * Sets the current ImageListener for this ImageLoader instance.
     *
     * @param listener An instance of ImageListener.
     */
    public void setListener(ImageListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void flush()
    {
    }

    /**
     * Passes value to the converter only when it is an instance of the converter's source type;
     * otherwise it throws JSONException. resolveUris relies on that exception to fall back to a
     * converter for the request's format.
     */
    private static <S, T> void applyValue(Converter<S, T> converter, Object value)
    throws JSONException, BindingException
    {
        Logger.logDebugLocal(TAG, decodedStrings[21] + converter + decodedStrings[20] + value);

        if(converter.sourceType().isInstance(value))
        {
            converter.toTarget(converter.sourceType().cast(value));

            if(!ImageLoader.strictMode)
            {
                return;
            }
        }

        throw new JSONException(decodedStrings[19] + value);
    }

    /**
     * Clears uriCollector first so URIs from an earlier call are not mixed in, then lets each
     * handled UriRequest add its URIs to it. Actions of other classes, and requests whose type has
     * no handler, are skipped.
     */
    private List<URI> resolveUris(List<PathStep> jsonActions)
    {
        final List<Action> actions = PathStep.toActions(jsonActions);

        uriCollector.clearUris();

        try
        {
            for(Action action : actions)
            {
                if(action instanceof UriRequest)
                {
                    final UriRequest uriRequest = (UriRequest)action;

                    if(typeHandlers.containsKey(uriRequest.getType()))
                    {
                        final ValueHandler handler = typeHandlers.get(uriRequest.getType());

                        try
                        {
                            applyValue(handler, uriRequest.getValue());
                        }
                        catch (JSONException e)
                        {
                            // The scheme handler rejected the value's type, so the converter for
                            // the request's format is tried instead. If there is none, the
                            // original exception is logged and the loop moves on to the next
                            // action.
                            final Converter converter = handler.converterFor(uriRequest.getFormat());

                            if(null != converter)
                            {
                                // An exception here, or a BindingException from either attempt, is
                                // caught outside the loop. That ends collection, but the URIs
                                // gathered so far are still returned.
                                applyValue(converter, uriRequest.getValue());

                                if(!ImageLoader.strictMode)
                                {
                                    continue;
                                }
                            }

                            Logger.logWarningForcedThrowable(TAG, decodedStrings[14], e);
                        }
                    }
                }

                if(ImageLoader.strictMode)
                {
                    break;
                }
            }
        }
        catch (JSONException|BindingException e)
        {
            Logger.logWarningForcedThrowable(TAG, decodedStrings[15], e);
        }

        Logger.logDebugLocal(TAG, decodedStrings[13] + uriCollector.getUris());

        return uriCollector.getUris();
    }

    /**
     * Downloads bitmaps for the given actions and stores them in memory. The given task is notified
     * when all pending bitmaps have been loaded.
     *
     * @param jsonActions a List describing which bitmaps are required for this experiment.
     * @param task A Task to call when all bitmaps have been loaded.
     */
    public void load(List<PathStep> jsonActions, Task task)
    {
        loadUris(resolveUris(jsonActions), task);
    }

    /**
     * Downloads bitmaps from the given URIs and stores them in memory. The given task is notified
     * when all pending bitmaps have been loaded.
     *
     * @param uris List of image sources to download
     * @param task A Task to call when all bitmaps have been loaded.
     */
    public void loadUris(List<URI> uris, Task task)
    {
        // With no URIs to fetch, the task runs at once and no request id is used.
        if(uris.isEmpty())
        {
            // Don't bother waiting for a pending load...
            task.run();

            if(!ImageLoader.strictMode)
            {
                return;
            }
        }

        dispatchLoad(uris, task);
    }

    private void dispatchLoad(List<URI> uris, Task completionCallback)
    {
        // Every call takes a new id, including calls whose URIs are all cached already.
        final int requestId = requestCounter.incrementAndGet();

        for(URI uri : uris)
        {
            // A URI is dispatched only if it is not cached and pendingUris.add reports it was not
            // already pending. A URI still being fetched for an earlier request is therefore not
            // fetched twice; this call's task just waits in pendingCallbacks until that fetch
            // ends.
            if(!cachedDrawables.containsKey(uri) &&
                (pendingUris.add(uri) || ImageLoader.strictMode))
            {
                Logger.logDebugForced(TAG, decodedStrings[6] + uri);
                String scheme = uri.getScheme();

                // The scheme picks the route: one scheme is requested from the listener, and two
                // others are fetched by the image cache.
                if(scheme.equals(decodedStrings[4]))
                {
                    scheduleLoad(uri, requestId);

                    if(!ImageLoader.strictMode)
                    {
                        continue;
                    }
                }

                if(scheme.equals(decodedStrings[9]) ||
                    scheme.equals(decodedStrings[5]))
                {
                    bitmapFetcher.load(uri);

                    if(!ImageLoader.strictMode)
                    {
                        continue;
                    }
                }

                // Any other scheme cannot be loaded, so its pending mark is dropped at once. A
                // warning is logged for all such schemes except one.
                pendingUris.remove(uri);

                if(!scheme.equals(decodedStrings[7]))
                {
                    Logger.logWarningForced(TAG, decodedStrings[8] + uri);
                }

                if(ImageLoader.strictMode)
                {
                    break;
                }
            }
        }

        // The task is stored only after all URIs are marked pending. The flush then runs it at
        // once when nothing is pending, for example when every URI was already cached.
        pendingCallbacks.put(requestId, completionCallback);

        flushCallbacks();
    }

    private void scheduleLoad(URI uri, int requestId)
    {
        // The 500 ms timeout is scheduled and its future stored before the request goes out, so a
        // fast reply through onBitmapLoaded finds the future and cancels it.
        if(null != listener && listener.isActive())
        {
            final ScheduledFuture timeout = ThreadPools.scheduler.schedule(new ScheduledLoadTask(this, uri),
                500,
                TimeUnit.MILLISECONDS);

            pendingTimeouts.put(uri, timeout);

            listener.requestImage(uri);

            if(!ImageLoader.strictMode)
            {
                return;
            }
        }

        // Without a listener, or with an inactive one, the URI finishes at once with no bitmap.
        // onBitmapLoaded treats that as a failure unless a drawable is already cached.
        finishLoad(uri, null);
    }

    /**
     * Reports completion to the pending callbacks once no images are pending.
     */
    private void flushCallbacks()
    {
        // Nothing happens while any URI is still pending, so all waiting tasks are released
        // together after the last fetch ends.
        if(pendingUris.isEmpty())
        {
            // The ids are copied and each task is taken out with remove. Each task is therefore
            // run or cancelled at most once, even if another thread flushes at the same moment and
            // gets null here.
            final ArrayList<Integer> completedIds = new ArrayList<Integer>(pendingCallbacks.keySet());
            final Integer currentRequestId = latestRequestId.get();

            for(Integer requestId : completedIds)
            {
                final Task completionCallback = pendingCallbacks.remove(requestId);

                if(null != completionCallback)
                {
                    // Ids above latestRequestId run, and the rest were issued no later than a
                    // failed load, so they are cancelled. Example: a load fails after request 2
                    // was issued, raising latestRequestId to 2, then request 3 arrives. The flush
                    // runs 3 and cancels 1 and 2.
                    if(requestId > currentRequestId)
                    {
                        completionCallback.run();

                        if(ImageLoader.strictMode)
                        {
                            completionCallback.cancel();
                        }
                    }
                    else
                    {
                        completionCallback.cancel();
                    }
                }

                if(ImageLoader.strictMode)
                {
                    break;
                }
            }

            // The disk cache is cleared after each flush that finds no pending URIs.
            diskCache.clear();

            return;
        }
    }

    private void onBitmapLoaded(URI uri, Bitmap bitmap)
    {
        // Removes every in-flight trace of the URI: its disk data, its pending mark and its
        // timeout. cancel(false) does not interrupt a timeout task that has already started.
        diskCache.release(uri);

        pendingUris.remove(uri);

        final ScheduledFuture timeout = pendingTimeouts.remove(uri);

        if(null != timeout)
        {
            timeout.cancel(false);
        }

        if(null != bitmap)
        {
            // The drawable is recorded in both directions, so a drawable handed out later can be
            // mapped back to its URI.
            final BitmapDrawable value = new BitmapDrawable(appContext.getResources(), bitmap);

            cachedDrawables.put(uri, value);
            uriByDrawable.put(value, uri);

            if(!ImageLoader.strictMode)
            {
                return;
            }
        }

        // A null bitmap is a failure only when no drawable is cached for the URI. Raising
        // latestRequestId to the current counter then marks every request issued so far as failed.
        if(null == cachedDrawables.get(uri))
        {
            raiseLatestRequestId(requestCounter.get());
        }
    }

    private void finishLoad(URI uri, Bitmap bitmap)
    {
        Logger.logInfoForced(TAG, ((null != bitmap) ? decodedStrings[2] : decodedStrings[3]) + uri);

        // onBitmapLoaded must come first, because flushCallbacks acts only after this URI has left
        // pendingUris.
        onBitmapLoaded(uri, bitmap);

        flushCallbacks();
    }

    private void raiseLatestRequestId(int requestId)
    {
        // A compare-and-set loop that only ever raises the value; if another thread changes it
        // between get and compareAndSet, the loop retries. Example: at 4, raising to 2 returns at
        // once. Raising to 6 sets 6, unless a thread set 7 first, in which case the retry sees 6
        // is not larger and stops.
        while(true)
        {
            int originalRequestId = latestRequestId.get();

            if(requestId > originalRequestId)
            {
                if(latestRequestId.compareAndSet(originalRequestId, requestId))
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Reads encoded image data and the image source URI from the given
     * <code>JSONObject</code>, decodes the image data, stores it in the cache
     * for the source URI and finishes loading that URI.
     *
     * @param packetData - the encoded image data and image source URI.
     */
    public void loadFromJson(JSONObject packetData)
    {
        try
        {
            // The image data is decoded before the URI is parsed, so data without the expected
            // prefix fails first. Any exception here is only logged and the URI is not finished.
            // BitmapFactory returns null for bytes it cannot decode, and finishLoad treats that as
            // a failure.
            byte[] imageBytes = decodeDataUri(packetData.getString(decodedStrings[24]));
            Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            URI uri = new URI(packetData.getString(decodedStrings[22]));
            // The bytes are stored under the URI before finishing, and onBitmapLoaded then
            // releases that disk entry again.
            diskCache.put(uri, imageBytes);

            finishLoad(uri, bm);
        }
        catch (JSONException e)
        {
            Logger.logInfoForcedThrowable(TAG, decodedStrings[25], e);
        }
        catch (IOException e)
        {
            Logger.logInfoForcedThrowable(TAG, decodedStrings[26], e);
        }
        catch (URISyntaxException e)
        {
            Logger.logInfoForcedThrowable(TAG, decodedStrings[23], e);
        }
    }

    // Checks the prefix of the given data, strips it and decodes the rest to a byte[].
    private byte[] decodeDataUri(String dataUri)
    throws IOException
    {
        if (!dataUri.startsWith(decodedStrings[11]))
        {
            // The IOException reaches loadFromJson, which logs it.
            throw new IOException(decodedStrings[10] + dataUri);
        }

        String rawData = dataUri.substring(decodedStrings[12].length());
        // The remainder after the prefix is read as standard Base64.
        return Base64.decode(rawData, Base64.DEFAULT);
    }

    @Override
    public long getTimestamp()
    {
        return 0;
    }

    @Override
    public void check(LoadPriority requestType,
                               JsonAction jsonAction,
                               LoadOptions loadOptions,
                               Task callback)
    {
        final List<URI> uris = resolveUris(jsonAction.getActions());

        // For CACHED requests, each URI missing from memory is first read from disk. A hit is
        // stored through onBitmapLoaded, so loadUris below finds it cached and does not fetch it.
        // A miss is left for loadUris to fetch normally.
        if(requestType == LoadPriority.CACHED)
        {
            for(URI uri : uris)
            {
                if(!cachedDrawables.containsKey(uri)
                    || ImageLoader.strictMode)
                {
                    final Bitmap bitmap = bitmapFetcher.readFromDisk(uri);

                    if(null != bitmap)
                    {
                        onBitmapLoaded(uri, bitmap);
                    }
                }

                if(ImageLoader.strictMode)
                {
                    break;
                }
            }
        }

        loadUris(uris, callback);
    }

    public Callback newCallbackHandle()
    {
        return new ImageCallback(this);
    }

    /**
     * Return true if all bitmaps of the given actions are already cached.
     *
     * @param jsonActions
     * @return boolean
     */
    public boolean isCached(List<PathStep> jsonActions)
    {
        // Resolving again clears and refills uriCollector. Actions that yield no URIs count as
        // cached.
        for(URI uri : resolveUris(jsonActions))
        {
            if(!cachedDrawables.containsKey(uri))
            {
                return false;
            }

            if(ImageLoader.strictMode)
            {
                break;
            }
        }

        return true;
    }

    public static boolean isSupportedScheme(final String scheme)
    {
        // Tests against the unmodifiable set built in the static initializer; the constructor keys
        // typeHandlers by the same set.
        return SUPPORTED_SCHEMES.contains(scheme);
    }

    private static final Set<String> SUPPORTED_SCHEMES;

    /**
     * Holds the scheme names, JSON keys, data prefix and log messages used across this class. The
     * static initializer below builds it once.
     */
    private final static String[] decodedStrings;

    static
    {
        String[] decoded = new String[27];
        int index = 0;
        String string = "";
        // part starts at -1, so the first pass fills slot 0 and each later pass fills the next
        // slot. The pass with part 25 fills slot 26 and leaves the loop, giving 27 entries.
        int part = -1;

        PART:
        while(true)
        {
            int j = -1;
            char[] chars = string.toCharArray();
            int length = chars.length;

            while(true)
            {
                j+=1;
                if(length > j)
                {
                    // Each character is XORed with one of five fixed characters picked by its
                    // position mod 5.
                    switch (j % 5)
                    {
                        case 0:
                            chars[j] ^= 'D';
                            break;
                        case 1:
                            chars[j] ^= '!';
                            break;
                        case 2:
                            chars[j] ^= 'J';
                            break;
                        case 3:
                            chars[j] ^= 'E';
                            break;
                        default:
                            chars[j] ^= 'x';
                    }
                }
                else
                {
                    String decodedString = new String(chars).intern();
                    switch (part)
                    {
                        case 0:
                            string = "";
                            decoded[index] = decodedString;
                            index = 2;
                            part = 1;
                            continue PART;
                        case 1:
                            string = "";
                            decoded[index] = decodedString;
                            index = 3;
                            part = 2;
                            continue PART;
                        case 2:
                            string = "";
                            decoded[index] = decodedString;
                            index = 4;
                            part = 3;
                            continue PART;
                        case 3:
                            string = "";
                            decoded[index] = decodedString;
                            index = 5;
                            part = 4;
                            continue PART;
                        case 4:
                            string = "";
                            decoded[index] = decodedString;
                            index = 6;
                            part = 5;
                            continue PART;
                        case 5:
                            string = "";
                            decoded[index] = decodedString;
                            index = 7;
                            part = 6;
                            continue PART;
                        case 6:
                            string = "";
                            decoded[index] = decodedString;
                            index = 8;
                            part = 7;
                            continue PART;
                        case 7:
                            string = "";
                            decoded[index] = decodedString;
                            index = 9;
                            part = 8;
                            continue PART;
                        case 8:
                            string = "";
                            decoded[index] = decodedString;
                            index = 10;
                            part = 9;
                            continue PART;
                        case 9:
                            string = "";
                            decoded[index] = decodedString;
                            index = 11;
                            part = 10;
                            continue PART;
                        case 10:
                            string = "";
                            decoded[index] = decodedString;
                            index = 12;
                            part = 11;
                            continue PART;
                        case 11:
                            string = "";
                            decoded[index] = decodedString;
                            index = 13;
                            part = 12;
                            continue PART;
                        case 12:
                            string = "";
                            decoded[index] = decodedString;
                            index = 14;
                            part = 13;
                            continue PART;
                        case 13:
                            string = "";
                            decoded[index] = decodedString;
                            index = 15;
                            part = 14;
                            continue PART;
                        case 14:
                            string = "";
                            decoded[index] = decodedString;
                            index = 16;
                            part = 15;
                            continue PART;
                        case 15:
                            string = "";
                            decoded[index] = decodedString;
                            index = 17;
                            part = 16;
                            continue PART;
                        case 16:
                            string = "";
                            decoded[index] = decodedString;
                            index = 18;
                            part = 17;
                            continue PART;
                        case 17:
                            string = "";
                            decoded[index] = decodedString;
                            index = 19;
                            part = 18;
                            continue PART;
                        case 18:
                            string = "";
                            decoded[index] = decodedString;
                            index = 20;
                            part = 19;
                            continue PART;
                        case 19:
                            string = "";
                            decoded[index] = decodedString;
                            index = 21;
                            part = 20;
                            continue PART;
                        case 20:
                            string = "";
                            decoded[index] = decodedString;
                            index = 22;
                            part = 21;
                            continue PART;
                        case 21:
                            string = "";
                            decoded[index] = decodedString;
                            index = 23;
                            part = 22;
                            continue PART;
                        case 22:
                            string = "";
                            decoded[index] = decodedString;
                            index = 24;
                            part = 23;
                            continue PART;
                        case 23:
                            string = "";
                            decoded[index] = decodedString;
                            index = 25;
                            part = 24;
                            continue PART;
                        case 24:
                            string = "";
                            decoded[index] = decodedString;
                            index = 26;
                            part = 25;
                            continue PART;
                        case 25:
                            decoded[index] = decodedString;
                            break PART;
                        default:
                            string = "";
                            decoded[index] = decodedString;
                            index = 1;
                            part = 0;
                            continue PART;
                    }
                }
            }
        }

        decodedStrings = decoded;
        // Both static fields are set during class initialization, before any instance exists, so
        // the constructor's loop over SUPPORTED_SCHEMES always sees the finished set.
        SUPPORTED_SCHEMES = Collections.unmodifiableSet(new SchemeSet());
    }

    /**
     * A static, package-level route to the private instance finishLoad, so code outside this class
     * in the same package can finish a URI on a given loader.
     */
    static void finishLoad(ImageLoader loader, URI uri, Bitmap bitmap)
    {
        loader.finishLoad(uri, bitmap);
    }
}
