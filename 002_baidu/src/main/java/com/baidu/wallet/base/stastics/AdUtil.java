/*
 * Moves statistics logs between a JSON string, local cache files and an HTTP upload. postToRcv
 * Base64-encodes a log, signs it with an MD5 of the encoded text plus a fixed suffix, and posts it
 * synchronously. On a non-empty reply it asks DataCore to clear the given cache file and
 * BasicStoreTools to record the sent JSON. The file helpers use a boolean flag to choose between
 * the app's private file area and a folder on external storage. Internal files hold plain UTF-8
 * text while external files hold Base64 of the UTF-8 bytes, so external content must be written
 * with writeExt and read back with readExt.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.wallet.core.restframework.RestClient;
import com.baidu.wallet.core.restframework.RestRuntimeException;
import com.baidu.wallet.core.restframework.client.HttpResponse;
import com.baidu.wallet.core.restframework.client.RequestInterceptor;
import com.baidu.wallet.core.restframework.client.RestResponse;
import com.baidu.wallet.core.restframework.client.ResponseHandler;
import com.baidu.wallet.core.restframework.http.HttpStatus;
import com.baidu.wallet.core.utils.Base64Utils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class AdUtil {

    /**
     * @param url 日志上传地址
     * @param json 要发送的日志
     * @param cacheFilePath 异常日志文件的路径
     * @return 总是返回true；发送成功时清除缓存文件
     */
    public static boolean postToRcv(final Context context, final String url, final String json, final String cacheFilePath) {
        // 创建client对象
		RestClient http = new RestClient(context, "Apache-HttpClient/Android");
		// 创建请求参数
		final List<BasicNameValuePair> param = new ArrayList<>();
		// 发送的日志转换为Base64
		String log = Base64Utils.encodeToString(json.getBytes());
		// The server receives the Base64 text, not the raw JSON, under the payload key, and the
		// signature below is built from this same encoded string, so both must come from one
		// value.
		param.add(new BasicNameValuePair(Config.POST_PARAM_DATA, log));
		// The signature is the MD5 of the encoded log with a fixed suffix appended after it, in
		// that order.
		String sign = Md5Utils.toMD5(log + "SIGN_SALT_PLACEHOLDER");
		param.add(new BasicNameValuePair(Config.POST_PARAM_SIGN, sign));
		/** 增加一个请求拦截器，请求服务器gzip压缩 */
		final List<RequestInterceptor> interceptors = new ArrayList<>();
		interceptors.add(new RequestInterceptor() {

			@Override
			public void intercept(Context context, HttpResponse builder) {
				// Runs before each request is sent and sets Accept-Encoding, so the server may
				// answer with a gzip-compressed body.
				builder.getHeaders().set("Accept-Encoding", "gzip");
			}

		});
		http.setInterceptors(interceptors);
		/** 如果没有响应或返回码不等于200则算发送数据失败 */
		http.addHandler(new ResponseHandler() {

			@Override
			public boolean isFailure(RestResponse response) {
				// A null response, any status other than 200 OK, or an IOException while reading
				// the status all count as failure.
				try {
					if (response == null) {
						return true;
					}
					HttpStatus status = response.getStatus();
					if (status != HttpStatus.OK) {
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return true;
				}
				return false;
			}

			// Left empty, so a failed response raises nothing here; whether the upload worked is
			// judged below only from the returned string.
			@Override
			public void onFailure(RestResponse response) throws IOException {
			}

		});
		// Stays null when the post throws RestRuntimeException, which is caught and printed, so a
		// failed upload leaves the cache file in place for a later attempt.
		String strResult = null;
		try {
			// 同步发送日志
			strResult = http.post(url, param, "utf-8", String.class);
		} catch (RestRuntimeException e) {
			e.printStackTrace();
		}
		// Only a non-empty reply body counts as delivered; an empty body or null keeps the cache
		// and the stored last data unchanged.
		if (strResult != null && strResult.length() > 0) {
			/** 清除缓存文件 */
			DataCore.getInstance().clearCacheAndFlush(context, cacheFilePath);
			/** 保存最后一次发送的日志 */
			BasicStoreTools.getInstance().setLastData(context, json);
		}
		return true;
    }


    /**
     * Matches with contains, so each comma-separated entry is a plain substring, not a pattern;
     * the first entry found in the trace returns true, and a trace naming none of them checks
     * every entry and returns false.
     */
    public static boolean isWalletCrash(Context context, String stringWriter) {
        if (context == null || TextUtils.isEmpty(stringWriter)) {
            return false;
        }

        if (TextUtils.isEmpty(Config.WALLET_EXCEPTION_FILTER_STRING)) {
            return false;
        }
        String regulars[] = Config.WALLET_EXCEPTION_FILTER_STRING.split(",");
        if(regulars == null || regulars.length <= 0 ) {
            return false;
        }
        for(int i = 0; i < regulars.length; i++) {
            if(stringWriter.contains(regulars[i])) {
                return true;
            }
        }

        return false;
    }

	/**
	 * The external branch expects Base64 content written by writeExt, and the internal branch
	 * plain UTF-8 written by write, so the flag must match the one used when writing.
	 */
	public static String read(boolean external, Context context, String filename) {
		if (external) {
			return readExt(context, filename);
		} else {
			return read(context, filename);
		}
	}

	/**
	 * 将数据写到缓存文件
	 *
	 * @param data 要写入的数据
	 * @param append 是否追加
	 */
	public static void write(boolean external, Context context, String filename,
					  String data, boolean append) {
		LogUtil.d("aaa", "write log to sdcard, filename is " + filename
				+ " external is " + external);
		if (external) {// 存外部
			writeExt(context, filename, data, append);
		} else {// 存内部
			write(context, filename, data, append);
		}
	}

	/**
	 * 将数据写到内部缓存文件
	 *
	 * @param data 要写入的数据
	 * @param append 是否追加
	 */
	public static void write(Context context, String filename, String data,
					  boolean append) {
		FileOutputStream fout = null;
		try {
			// MODE_APPEND adds to the end of an existing private file, while MODE_PRIVATE replaces
			// its content, so append=false truncates.
			fout = context.openFileOutput(filename,
					append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
			if (fout != null) {
				fout.write(data.getBytes("utf-8"));
			} else {
				LogUtil.d(Config.TAG, "MoUtil.write fout is null:" + (fout == null));
			}
		} catch (Exception e) {
			// Any failure is only logged; the caller gets no signal that the data was not written.
			LogUtil.d(Config.TAG, "MoUtil.write" + e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					LogUtil.d(Config.TAG, "MoUtil.write" + e);
				}
			}
		}
	}


    /**
     * 从文件中读取数据并转换为字符串
     */
    public static String read(Context context, String filename) {
        // Starts from an empty string, so a missing or unreadable file returns "" rather than
        // null, because readBytes yields null in those cases.
        LogUtil.d("MoUtil.read", filename);
        String str = "";
        try {
            byte[] data = readBytes(context, filename);
            if (data != null) {
                str = new String(data, "utf-8");
            }
        } catch (Exception e) {
            LogUtil.d(Config.TAG, "MoUtil.readBinary" + e);
        }
        return str;
    }

	/**
     * 从文件中读取二进制数据
     */
	static byte[] readBytes(Context context, String filename) {
		// The buffer is sized from available() and filled by one read call; a missing file or an
		// I/O error leaves the result null.
		byte[] data = null;
		FileInputStream fin = null;
		try {
			fin = context.openFileInput(filename);
			if (fin != null) {
				data = new byte[fin.available()];
				fin.read(data);
			}
		} catch (FileNotFoundException e) {
			LogUtil.d(Config.TAG, "MoUtil.readBinary" + e);
		} catch (IOException e) {
			LogUtil.d(Config.TAG, "MoUtil.readBinary" + e);
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				LogUtil.d(Config.TAG, "MoUtil.readBinary" + e);
			}
		}
		return data;
	}

	/**
	 * The external path is the same one writeExt and readExt build: storage root, a fixed folder
	 * name, the package name, then the file; external storage that is not mounted gives false.
	 */
	public static boolean exists(Context context, boolean external, String filename) {
		if (external) {// 文件存放在外部
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File root = Environment.getExternalStorageDirectory();
				File localPath = root;
				localPath = new File(root + File.separator
						+ "c82c403505338808201aad86f8194734" + File.separator
						+ context.getPackageName() + File.separator + filename);
				return localPath.exists();
			}
			return false;
		} else {// 在内部存储空间
			boolean e = context.getFileStreamPath(filename)
					.exists();
			LogUtil.d("MoUtil.exists", e + " " + filename);
			return e;
		}
	}

    /**
     * 删除外部存储根目录下的文件
     * @param filename 相对外部存储根目录的文件路径
     * @return 是否删除成功
     */
	public static boolean deleteExt(final String filename) {
        // Unlike the other external helpers, the path here sits directly under the storage root,
        // without the fixed folder and package name, and a read-only mount counts as unavailable.
        LogUtil.d("MoUtil.deleteExt", filename);
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        final File root = Environment.getExternalStorageDirectory();
        final File file = new File(root + File.separator + filename);
        if (file.exists()) {
            return file.delete();
        }
        return false;
	}
	
	/**
	 * Writes only when external storage is mounted writable; otherwise it returns without logging.
	 */
	public static void writeExt(Context context, String filename, String data,
			boolean append) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return;
		}
		FileOutputStream fout = null;
		try {
			File root = Environment.getExternalStorageDirectory();
			File localPath = root;
			localPath = new File(root + File.separator
					+ "c82c403505338808201aad86f8194734" + File.separator
					+ context.getPackageName() + File.separator);
			// Creates the fixed folder and package subfolder on first use so the file can be
			// created inside them.
			if (!localPath.exists()) {
				localPath.mkdirs();
			}
			localPath = new File(localPath + File.separator + filename);
			if (!localPath.exists()) {
				localPath.createNewFile();
			}
			// Appending decodes the current content with readExt, joins the texts and re-encodes
			// the whole, because two Base64 strings can't just be concatenated once padding is
			// involved; existing "ab" plus "c" is stored as the encoding of "abc".
			if (append) {
				data = readExt(context, filename) + data;
			}
			// Opened without append because the full text, old and new, is rewritten on every
			// call.
			fout = new FileOutputStream(localPath, false);
			// 外部文件以Base64编码写入
			fout.write(Base64Utils.encode(data.getBytes("utf-8")));
		} catch (FileNotFoundException e) {
			LogUtil.d(Config.TAG, "MoUtil.writeExt" + e);
		} catch (IOException e) {
			LogUtil.d(Config.TAG, "MoUtil.writeExt" + e);
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				LogUtil.d(Config.TAG, "MoUtil.writeExt" + e);
			}
		}
	}

	/**
	 * Accepts a read-only mount, unlike writeExt; returns "" when storage is absent or the file is
	 * missing.
	 */
	public static String readExt(Context context, String filename) {
		LogUtil.d("MoUtil.readExt", filename);
		String str = "";
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return "";
		}
		File root = Environment.getExternalStorageDirectory();
		File localPath = root;
		localPath = new File(root + File.separator
				+ "c82c403505338808201aad86f8194734" + File.separator
				+ context.getPackageName() + File.separator + filename);
		if (!localPath.exists()) {
			return str;
		}
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(localPath);
			byte[] data = new byte[fin.available()];
			fin.read(data);
			// The stored bytes are Base64 and are decoded before the UTF-8 conversion; an
			// IllegalArgumentException here is logged and leaves the empty result.
			data = Base64Utils.decode(data);
			str = new String(data, "utf-8");
		} catch (FileNotFoundException e) {
			LogUtil.d(Config.TAG, "MoUtil.readExt" + e);
		} catch (IOException e) {
			LogUtil.d(Config.TAG, "MoUtil.readExt" + e);
		} catch (IllegalArgumentException e) {
			LogUtil.d(Config.TAG, "MoUtil.readExt" + e);
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				LogUtil.d(Config.TAG, "MoUtil.readExt" + e);
			}
		}
		return str;

	}

}
