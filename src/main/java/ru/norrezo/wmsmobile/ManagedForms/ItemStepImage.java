/*
 * Shows a picture on a managed form. addFormControl places an empty ImageView at once and starts
 * LoadImageTask, which fills the view in later. The task looks the picture up in
 * ItemStepImagePictureCache by id. On a miss it asks the server of the current profile for the
 * picture over SmpClient, decodes the bytes and stores the result in the cache. Either way it ends
 * in updateImage, which hands the bitmap, or a not-found drawable when there is none, to the UI
 * thread; _bitmap and _control are shared between the background task and the UI thread.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.communication.CommunicationException;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.communication.SmpClient;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;

public class ItemStepImage extends ItemStep {

    public ItemStepImage() {
        clear();
    }

    @Override
    public void clear() {
        super.clear();
    }

    public ItemStepImage fromSmp(ProxyObjectResolver resolver, Smp.ItemStepImage element) {
        clear();
        // The message text serves as the id until addFormControl replaces it with the form's
        // template-expanded item value.
        _pictureId = element.toString();
        return this;
    }

    ImageView _control;
    String _pictureId;
    Bitmap _bitmap;
    MainActivity _activity;

    @Override
    public Point addFormControl(final MainActivity activity, RelativeLayout layout, int refX, int refY){
        _activity= activity;
        _control = new ImageView(layout.getContext());
        _control.setFocusable(false);
        _control.setClickable(false);
        _control.setTag(getName());

        // The template is expanded against the form when the control is built, so the picture id
        // can depend on the form's current values.
        _pictureId = getForm().replaceTemplateString(getItemValue());

        // The thread-pool executor lets several image items load at the same time instead of one
        // after another on AsyncTask's default serial executor.
        new LoadImageTask(activity, _pictureId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[0]);

        // Layout goes on without waiting for the picture, so the view's size comes from the item
        // attributes and not from the bitmap.
        RelativeLayout.LayoutParams params = getLayoutParams(_control, refX, refY);

        layout.addView(_control, params);
        if(_attributes.getFocus())
            _control.requestFocus();

        // The bottom-right corner of the placed view is returned so the caller can position the
        // next item.
        return new Point(params.leftMargin + params.width, params.topMargin + params.height);
    }

    /**
     * This runs on the background thread, so both branches post to the UI thread; each Runnable
     * reads _bitmap when it runs, not when it is posted.
     */
    private void updateImage() {
        if (_bitmap != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _control.setImageBitmap(_bitmap);
                }
            });
        }
        else {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _control.setImageResource(R.drawable.image_not_found_24 );
                }
            });
        }
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * The task keeps its own copy of the id, which shadows the outer _pictureId.
         */
        public LoadImageTask(MainActivity c, String id) {
            _context = c;
            _pictureId = id;
        }

        protected Integer doInBackground(Void... params) {
            // A cache hit skips the network entirely.
            _bitmap= ItemStepImagePictureCache.getPicture(_context,_pictureId);

            if (_bitmap != null)
                updateImage();
            else {
                ProfileSettings profile = ServiceLocator.getInstance(_context).getSettingsManager().getCurrentProfile();

                SmpClient smpClient = new SmpClient(_context, profile.Server.HostName, profile.Server.Port,
                        profile.Server.WaitTimeout);
                boolean isReady = false;
                // An IOException during initialize is logged and leaves isReady false, so the
                // placeholder is shown.
                try { isReady = smpClient.initialize(); } catch (IOException e) { Logger.traceError("LoadImageTask IOException", e); }

                if(isReady) {
                    try {
                        Smp.GetPictureResponse response = smpClient.sendGetPictureCommand(_pictureId);

                        byte[] data = response.getPictureData().toByteArray();
                        // Only non-empty picture data is decoded and cached; an empty response
                        // leaves the cache untouched, so the next build asks the server again.
                        if(data != null && data.length > 0) {
                            _bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            ItemStepImagePictureCache.setPicture(_context, _pictureId, _bitmap);
                        }
                        else
                            _bitmap = null;
                    }
                    catch (CommunicationException ex) {
                        Logger.traceError("LoadImageTask CommunicationException", ex);
                    }
                    catch (Exception ex) {
                        Logger.traceError("LoadImageTask Exception", ex);
                    }
                    finally {
                        // The connection is closed whether or not the request succeeded.
                        smpClient.disconnect();
                    }
                }
                // A failed connection, request or decoding leaves _bitmap null, so the
                // placeholder is shown.
                updateImage();
            }
            return 0;
        }

        MainActivity _context;
        String _pictureId;
    }
}
