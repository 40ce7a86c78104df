/*
 * Downloads an APK from a URL into the download folder of external storage on its own thread, then
 * passes the saved file to AdPopupController.installApk. The controller's history collection is
 * shared state. A URL is added before downloading, so later runs for it do nothing. It is removed
 * again when no file was saved, so the download can be tried again. Progress and failure messages
 * go through the controller's showToast.
 */
package cn.evranex.adsdk;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ApkDownloader implements Runnable {	// 实现Runnable接口，执行具体的新线程任务

	private AdPopupController	controller;	// 控制器的引用
    
	private final String	url;					// 保存应用超链接

	/*
	 * 构造函数
	 * 1.保存控制器引用
	 * 2.得到超链接
	 */
	ApkDownloader(AdPopupController controller, String url) {
		this.controller = controller;
		this.url = url;
    }

	/*
	 * Run方法，新线程执行入口
	 */
	@Override
	public final void run() {
		//不在历史下载里
		if (!this.controller.history.contains(this.url)) {
			// 开始添加到 下载链表里
			this.controller.history.add(this.url);

			InputStream inputStream = null;
			HttpURLConnection connection = null;
			// Set only after the body has been fully written and the streams closed; both finally
			// blocks read it to decide whether to delete the file and drop the URL from history.
			boolean saved = false;
			try{
				
				//下载APK文件名
				String fileName = "";
		          
				// 从url地址里截取应用名字，并添加apk后缀
		         fileName = this.url.substring(this.url.lastIndexOf("/") + 1).replaceFirst("(?i)\\.apk$", "");
		         // A trailing .apk is stripped case-insensitively and then added back, so a URL
		         // ending in a/b/Game.APK gives Game.apk, and a name without that ending still
		         // gets the suffix.
		         fileName = (fileName + ".apk");
		          
				String sdRoot = null;
		         
				//判断SD卡是否存在
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					sdRoot = Environment.getExternalStorageDirectory().toString();
				}
				
				// With no mounted storage the method returns here, and the outer finally still
				// removes the URL from history.
				if(sdRoot==null)
				{
					this.controller.showToast("SD卡不存在....");
					return;
				}
		
				//创建download文件夹
				File downloadDir = new File(sdRoot + "/download");
				if (!downloadDir.exists())
					downloadDir.mkdirs();

				//创建APK文件
				File apkFile = new File(sdRoot + "/download", fileName);

				//创建文件输出流
				FileOutputStream fileOut = new FileOutputStream(apkFile);
				try {
					//打开连接
					connection = ((HttpURLConnection)new URL(this.url).openConnection());
					byte[] buffer = new byte[256];
					
					//发送连接请求
					connection.connect();
					//获取HTTP响应状态码
					int n = connection.getResponseCode();
					//状态码>=400表示下载失败
					if (n >= 400) {
						// Codes from 400 up count as failure; the empty file already created is
						// deleted below because saved is still false.
						this.controller.showToast("下载失败....");
					}else{

						//获取输入流
						inputStream = connection.getInputStream();
						this.controller.showToast("正在下载....");
						int k;
						//开始下载APK文件，将响应内容写到文件中
						while ((inputStream != null) && ((k = inputStream.read(buffer)) > 0)) {							
							fileOut.write(buffer, 0, k);
						}
						
						//关闭连接，输出流，输入流
						connection.disconnect();
						fileOut.close();
					    inputStream.close();
					    // Marked saved before the pause and the install call, so an exception from
					    // either still keeps the file and its history entry.
					    saved = true;
					    
					    //休眠200毫秒
						Thread.sleep(200L);
						
						//打开下载的文件
						AdPopupController.installApk(controller, apkFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
					this.controller.showToast("下载失败....");
				}finally {
	                // make sure the connection and streams are closed
	                if (connection != null) {
	                	// On the success path these were already closed; this covers paths where
	                	// an exception skipped those calls.
	                	connection.disconnect();
	                }

	                try {
	                    if (inputStream != null) {
	                        inputStream.close();
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                try {
	                    if (fileOut != null) {
	                    	fileOut.close();
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                // a failed download leaves no partial file behind
	                if (!saved) {
	                	apkFile.delete();
	                }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
					// make sure the connection and InputStream are closed
					if (connection != null) {
			                connection.disconnect();
					}
					try {  
						if (inputStream != null) {
							inputStream.close();
						}  
					} catch (IOException e) { 
						e.printStackTrace();
					}  
					// a failed download may be tried again
					if (!saved) {
						this.controller.history.remove(this.url);
					}
				}  
		}
	}

}
