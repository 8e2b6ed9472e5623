/*
 * Teaches Glide to turn three kinds of model objects into Drawables: app icons, file-type icons
 * for locked files, and images decrypted from locked files. For each model type,
 * registerComponents pairs a loader with a decoder. The loader passes the model through unchanged
 * as its own data. The decoder then builds the Drawable, so all real work happens inside decode.
 * Decoders read app icons through AppUtils, pick bundled file-type drawables, or decrypt a file
 * with AES using a per-file IV from the database.
 */
package com.lanravex.android.emergency.security;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.config.DrawableRes;
import app.util.AppUtils;
import app.util.BitmapUtil;
import app.util.PreferenceUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * The annotation makes Glide's annotation processor generate the app-level module, which calls
 * applyOptions and registerComponents when Glide first initialises.
 */
@GlideModule
public class DefaultAppGlideModule extends AppGlideModule {

    /**
     * Shared by every nested decoder and handed out through getLogger.
     */
    private static final Logger logger = Logger.getLogger(DefaultAppGlideModule.class);

    /**
     * Model for an app icon request: the package name is always used, and the class name selects
     * an activity-specific icon when it is non-empty.
     */
    public interface ApplicationLoadIconVo {
        String getClassName();

        String getPackageName();

    }

    /**
     * Pass-through loader: the "data" Glide fetches is the model itself, so AppIconDecoder
     * receives exactly the object given to Glide.load.
     */
    private class AppIconLoader implements ModelLoader<ApplicationLoadIconVo, ApplicationLoadIconVo> {

        @Nullable
        @Override
        public LoadData<ApplicationLoadIconVo> buildLoadData(@NonNull ApplicationLoadIconVo vo, int width, int height, @NonNull Options options) {

            // ObjectKey compares through the model's equals and hashCode, so the memory cache only
            // reuses a result for a model that is equal to an earlier one.
            return new ModelLoader.LoadData<>(new ObjectKey(vo), new DataFetcher<ApplicationLoadIconVo>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super ApplicationLoadIconVo> callback) {
                    // Delivers the data synchronously; nothing is opened, so cleanup and cancel
                    // have nothing to release or stop.
                    callback.onDataReady(vo);
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<ApplicationLoadIconVo> getDataClass() {
                    return ApplicationLoadIconVo.class;
                }

                @Override
                public DataSource getDataSource() {
                    // Marks the data as coming from the device rather than from a remote source.
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(@NonNull ApplicationLoadIconVo vo) {
            // Accepts every model of this type, so Glide never looks for another loader for it.
            return true;
        }
    }


    /**
     * Turns an ApplicationLoadIconVo into the icon Drawable that AppUtils returns for it.
     */
    private class AppIconDecoder implements ResourceDecoder<ApplicationLoadIconVo, Drawable> {
        private final Context context;

        public AppIconDecoder(Context context) {
            this.context = context;
        }

        @Override
        public boolean handles(@NonNull ApplicationLoadIconVo vo, @NonNull Options options) throws IOException {
            return true;
        }

        @Nullable
        @Override
        public Resource<Drawable> decode(@NonNull ApplicationLoadIconVo vo, int width, int height, @NonNull Options options) {

            Drawable drawable;
            // TextUtils.isEmpty is true for both null and "", so either one falls back to the
            // package-level icon lookup.
            if (!TextUtils.isEmpty(vo.getClassName())) {
                drawable = AppUtils.getAppIcon(context, vo.getPackageName(), vo.getClassName());
            } else {
                drawable = AppUtils.getAppIcon(context, vo.getPackageName());
            }

            // Wraps the icon so Glide can cache it; the same wrapper shape is repeated in the
            // other two decoders.
            Resource<Drawable> result = new DrawableResource<Drawable>(drawable) {

                @NonNull
                @Override
                public Class<Drawable> getResourceClass() {
                    return Drawable.class;
                }

                @Override
                public int getSize() {
                    // Non-bitmap drawables report a nominal size of 1. For a BitmapDrawable the
                    // size is the bitmap's byte count, e.g. 100x100 ARGB_8888 gives 100*100*4 =
                    // 40000.
                    int sz = 1;
                    if (drawable instanceof BitmapDrawable) {
                        sz = Util.getBitmapByteSize(((BitmapDrawable) drawable).getBitmap());
                    }
                    return sz;
                }

                // Nothing is released or returned to a bitmap pool, so the bitmap stays with the
                // Drawable until it is garbage collected.
                @Override
                public void recycle() {
                    // ignore
                }
            };
            return result;

        }

    }


    /**
     * Model for a locked file's list icon: a directory flag, an optional encoded thumbnail, and a
     * type string used to choose a generic icon.
     */
    public interface FileLockLoadIconVo {

        String getType();

        byte[] getThumbnail();

        boolean isDirectory();

    }

    /**
     * Same pass-through pattern as AppIconLoader, feeding FileLockIconDecoder.
     */
    private class FileLockIconLoader implements ModelLoader<FileLockLoadIconVo, FileLockLoadIconVo> {

        @Nullable
        @Override
        public LoadData<FileLockLoadIconVo> buildLoadData(@NonNull FileLockLoadIconVo vo, int width, int height, @NonNull Options options) {

            return new ModelLoader.LoadData<>(new ObjectKey(vo), new DataFetcher<FileLockLoadIconVo>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super FileLockLoadIconVo> callback) {
                    callback.onDataReady(vo);
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<FileLockLoadIconVo> getDataClass() {
                    return FileLockLoadIconVo.class;
                }

                @Override
                public DataSource getDataSource() {
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(@NonNull FileLockLoadIconVo vo) {
            return true;
        }
    }


    /**
     * Picks the icon for a locked file entry, preferring its own thumbnail and falling back to a
     * bundled drawable.
     */
    private class FileLockIconDecoder implements ResourceDecoder<FileLockLoadIconVo, Drawable> {
        private final Context context;

        public FileLockIconDecoder(Context context) {
            this.context = context;
        }

        @Override
        public boolean handles(@NonNull FileLockLoadIconVo vo, @NonNull Options options) throws IOException {
            return true;
        }

        @Nullable
        @Override
        public Resource<Drawable> decode(@NonNull FileLockLoadIconVo vo, int width, int height, @NonNull Options options) {
            logger.debug("load icon type >> " + vo.getType() + " thumb ? " + vo.getThumbnail());

            Drawable drawable;
            // Order matters: a directory always gets the folder icon, even if it carries a
            // thumbnail. A non-null thumbnail wins over any type-based icon.
            if (vo.isDirectory()) {
                drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_dir);
            } else if (vo.getThumbnail() != null) {
                // The thumbnail bytes are decoded by BitmapUtil; a zero-length but non-null array
                // still takes this branch.
                Bitmap bm = BitmapUtil.toBitmap(vo.getThumbnail());
                drawable = new BitmapDrawable(bm);
            } else {

                // The type is used as a preference key, and the stored string is what gets
                // compared with MIME types. An empty default makes every comparison below fail,
                // which ends at the generic file icon.
                String mimeType = PreferenceUtils.getString(vo.getType(), "");
                // Document types match exact strings only, while video, audio and image match by
                // prefix. For example, "video/mp4" maps to the video icon, and "text/plain" or ""
                // maps to the generic file icon.
                if (mimeType.equals("application/pdf")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_pdf);
                } else if (mimeType.equals("application/msword")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_word);
                } else if (mimeType.equals("application/vnd.ms-excel") ||
                        mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_excel);
                } else if (mimeType.equals("application/vnd.ms-powerpoint")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_powerpoint);
                } else if (mimeType.startsWith("video")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_video);
                } else if (mimeType.startsWith("audio")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_audio);
                } else if (mimeType.startsWith("image")) {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_image);
                } else {
                    drawable = ContextCompat.getDrawable(context, DrawableRes.ic_file_type_file);
                }
            }

            Resource<Drawable> result = new DrawableResource<Drawable>(drawable) {

                @NonNull
                @Override
                public Class<Drawable> getResourceClass() {
                    return Drawable.class;
                }

                @Override
                public int getSize() {
                    int sz = 1;
                    if (drawable instanceof BitmapDrawable) {
                        sz = Util.getBitmapByteSize(((BitmapDrawable) drawable).getBitmap());
                    }
                    return sz;
                }

                @Override
                public void recycle() {
                    // ignore
                }
            };
            return result;
        }
    }


    /**
     * Model for a full image view: the path of an encrypted file on disk.
     */
    public interface FileLockImageVo {
        String getFileName();

    }

    /**
     * Same pass-through pattern, feeding FileLockImageDecoder.
     */
    private class FileLockImageLoader implements ModelLoader<FileLockImageVo, FileLockImageVo> {

        @Nullable
        @Override
        public LoadData<FileLockImageVo> buildLoadData(@NonNull FileLockImageVo vo, int width, int height, @NonNull Options options) {

            return new ModelLoader.LoadData<>(new ObjectKey(vo), new DataFetcher<FileLockImageVo>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super FileLockImageVo> callback) {
                    callback.onDataReady(vo);
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<FileLockImageVo> getDataClass() {
                    return FileLockImageVo.class;
                }

                @Override
                public DataSource getDataSource() {
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(@NonNull FileLockImageVo vo) {
            return true;
        }
    }

    /**
     * Decrypts a locked file and decodes the plaintext as a bitmap. Every failure returns null,
     * which Glide treats as this decoder producing no resource.
     */
    private class FileLockImageDecoder implements ResourceDecoder<FileLockImageVo, Drawable> {
        private final Context context;

        public FileLockImageDecoder(Context context) {
            this.context = context;
        }

        @Override
        public boolean handles(@NonNull FileLockImageVo vo, @NonNull Options options) throws IOException {
            return true;
        }

        @Nullable
        @Override
        public Resource<Drawable> decode(@NonNull FileLockImageVo vo, int width, int height, @NonNull Options options) {

            // check file and metadata
            File file = new File(vo.getFileName());
            // A missing file is logged and yields null before any database or crypto work is done.
            if (!file.exists()) {
                logger.error("file not found. >> " + vo.getFileName());
                return null;
            }

            // Metadata is looked up by the bare file name, so two files with the same name in
            // different folders map to the same record.
            final FileLockMetadata metadata = EmergencyDatabaseDao.getFileLockMetadata(context, file.getName());
            if (metadata == null) {
                logger.error("metadata is null.  >> " + vo.getFileName());
                return null;
            }


            // decode
            ByteArrayOutputStream decryptedBbyteArrayOutputStream = null;
            CipherInputStream cipherInputStream = null;

            try {

                // The key comes from FileLockUtils, and the IV comes from this file's metadata.
                // Decryption only succeeds if both match the ones used when the file was
                // encrypted.
                byte[] key = FileLockUtils.getFileLockKey(context);
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(metadata.getIv());
                // CBC with PKCS5 padding; padding is stripped as the final block is read.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

                // with decryption
                cipherInputStream = new CipherInputStream(new FileInputStream(file), cipher);
                decryptedBbyteArrayOutputStream = new ByteArrayOutputStream();

                // Reads 8 KiB at a time until end of stream, gathering the whole decrypted file in
                // memory before decoding.
                byte[] buffer = new byte[8 * 1024];
                int len = 0;
                while ((len = cipherInputStream.read(buffer)) != -1) {
                    decryptedBbyteArrayOutputStream.write(buffer, 0, len);

                }

                // BitmapUtil decodes the full plaintext at once; width and height from Glide are
                // not used to downsample.
                Bitmap bm = BitmapUtil.toBitmap(decryptedBbyteArrayOutputStream.toByteArray());

                Drawable drawable = new BitmapDrawable(bm);


                // Same wrapper as the icon decoders, with size taken from the decoded bitmap.
                Resource<Drawable> result = new DrawableResource<Drawable>(drawable) {

                    @NonNull
                    @Override
                    public Class<Drawable> getResourceClass() {
                        return Drawable.class;
                    }

                    @Override
                    public int getSize() {
                        int sz = 1;
                        if (drawable instanceof BitmapDrawable) {
                            sz = Util.getBitmapByteSize(((BitmapDrawable) drawable).getBitmap());
                        }
                        return sz;
                    }

                    @Override
                    public void recycle() {
                        // ignore
                    }
                };
                return result;


            } catch (Exception e) {
                logger.error("", e);
            } finally {
                if (cipherInputStream != null) {
                    try {
                        cipherInputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                if (decryptedBbyteArrayOutputStream != null) {
                    try {
                        decryptedBbyteArrayOutputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            // Reached only after an exception, since the try block returns on success.
            return null;
        }
    }

    /**
     * Package-private access to the shared logger for other classes in this package.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * Keeps Glide's default builder settings.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }



    /**
     * Must register each model's loader together with its decoder. Without the decoder, Glide
     * would have no path from the passed-through model to a Drawable.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Each model class is appended as both model and data type, followed by a decoder from
        // that type to Drawable. The decoders are built once here with the Context Glide supplies.
        registry
                .append(ApplicationLoadIconVo.class, ApplicationLoadIconVo.class, new ModelLoaderFactory<ApplicationLoadIconVo, ApplicationLoadIconVo>() {
                            @NonNull
                            @Override
                            public ModelLoader<ApplicationLoadIconVo, ApplicationLoadIconVo> build(@NonNull MultiModelLoaderFactory multiFactory) {
                                return new AppIconLoader();
                            }

                            @Override
                            public void teardown() {
                            }
                        }
                )
                .append(ApplicationLoadIconVo.class, Drawable.class, new AppIconDecoder(context))

                .append(FileLockLoadIconVo.class, FileLockLoadIconVo.class, new ModelLoaderFactory<FileLockLoadIconVo, FileLockLoadIconVo>() {
                    @NonNull
                    @Override
                    public ModelLoader<FileLockLoadIconVo, FileLockLoadIconVo> build(@NonNull MultiModelLoaderFactory multiFactory) {
                        return new FileLockIconLoader();
                    }

                    @Override
                    public void teardown() {
                    }
                })
                .append(FileLockLoadIconVo.class, Drawable.class, new FileLockIconDecoder(context))

                .append(FileLockImageVo.class, FileLockImageVo.class, new ModelLoaderFactory<FileLockImageVo, FileLockImageVo>() {
                    @NonNull
                    @Override
                    public ModelLoader<FileLockImageVo, FileLockImageVo> build(@NonNull MultiModelLoaderFactory multiFactory) {
                        return new FileLockImageLoader();
                    }

                    @Override
                    public void teardown() {
                    }
                })
                .append(FileLockImageVo.class, Drawable.class, new FileLockImageDecoder(context));


    }


}
