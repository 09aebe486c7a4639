/*
 * Moves the app's cache, cover and download directories under a new root in the background, then
 * records that root. doInBackground copies each tree with copy, which walks directories
 * recursively and streams each file through CopySdcardFile. Only after all three copies succeed
 * does it delete the originals with deleteFiles, store the path in Setting and ENV, and rebuild
 * the external paths. onPostExecute then asks the activity to hide its progress display, whatever
 * the result.
 */
package org.sysadex.manfun.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.activity.MovingExternalStorageActivity;
import org.sysadex.manfun.domain.Setting;

public class MoveFilesAsyncTask extends FlAsyncTask<Void ,Void ,Boolean>{

    /**
     * Kept so onPostExecute can hide the activity's progress display.
     */
    private MovingExternalStorageActivity activity;
 
	/**
	 * New root directory; the copies go to its cache, cover and download subdirectories.
	 */
	private String path;
	
	public MoveFilesAsyncTask(String path,MovingExternalStorageActivity activity) {
		this.path = path;
		this.activity = activity;
	}
    
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false unless every step through the path update completes.
		boolean movResult = false;
		// Set once all three copies have finished; the catch block uses it to decide whether to
		// remove the new copies.
		boolean copied = false;
		
        File file = new File(path);
        // Creates only the last level; copy itself calls mkdirs for each target directory.
        if (!file.exists()) {
            file.mkdir();
        }
		
		try {
			//新文件夹
			copy(ENV.CACHE_DIR.getAbsolutePath(),path + "/" + "cache");
			copy(ENV.COVER_DIR.getAbsolutePath(),path + "/" + "cover");
			copy(ENV.DOWNLOAD_DIR.getAbsolutePath(),path + "/" + "download");
			// Reached only when none of the three copies threw, so a failed copy leaves the
			// originals untouched.
			copied = true;

			//旧文件删除
			deleteFiles(ENV.CACHE_DIR.getAbsolutePath());
			deleteFiles(ENV.COVER_DIR.getAbsolutePath());
			deleteFiles(ENV.DOWNLOAD_DIR.getAbsolutePath());

			//更新路径
			Setting.updateExternalPath(path);
			// Setting is stored first, then the in-memory root, then the derived paths.
			ENV.EXTERNAL_DIR = path;
			ENV.createExternalPaths(path);
			
			movResult = true;
		} catch (Exception e) {
			// A failed copy removes the partial copies under the new root; once all copies are
			// made they are kept, since the originals may already be deleted.
			if (!copied) {
				deleteFiles(path + "/" + "cache");
				deleteFiles(path + "/" + "cover");
				deleteFiles(path + "/" + "download");
			}
			// Any exception gives false, including one from the setting or path update.
			movResult = false;
		}
		
		return movResult;
	}

	@Override  
	protected void onPostExecute(Boolean result) {  
		//异步处理完成后，可在此调用  
		super.onPostExecute(result);  
		// Runs on the UI thread after doInBackground returns.
		activity.hideMovingProgress();
	}  
	
    // 复制文件
    public void copy(String fromFile, String toFile) throws IOException {
    	// Mirrors the tree, e.g. cache/a/b.jpg becomes path/cache/a/b.jpg; a missing source
    	// returns with no error and creates no target.
    	System.out.println("copy " + fromFile + " to " + toFile);
        // 要复制的文件目录
        File[] currentFiles;
        File root = new File(fromFile);
        // 如果不存在则return出去
        if (!root.exists()) {
            return;
        }
        // 如果存在则获取当前目录下的全部文件 填充数组
        currentFiles = root.listFiles();

        // 目标目录
        File targetDir = new File(toFile);
        // 创建目录
        if (!targetDir.exists()) {
            // mkdirs also creates missing parents, so the new root need not exist yet.
            targetDir.mkdirs();
        }
        // 遍历要复制该目录下的全部文件
        for (int i = 0; i < currentFiles.length; i++) {
            if (currentFiles[i].isDirectory())// 如果当前项为子目录 进行递归
            {
                // Subdirectories recurse with the same source-to-target name mapping.
                copy(currentFiles[i].getPath() + "/",
                        toFile + "/" + currentFiles[i].getName());

            } else// 如果当前项为文件则进行文件拷贝
            {
                // Plain files are copied byte for byte; an existing target file is overwritten.
                CopySdcardFile(currentFiles[i].getPath(), toFile + "/"
                        + currentFiles[i].getName());
            }
        }
    }

    // 文件拷贝
    // 要复制的目录下的所有非子目录(文件夹)文件拷贝
    public void CopySdcardFile(String fromFile, String toFile) throws IOException {

    	System.out.println("copy sd file: from :"+fromFile + " to " + toFile);
        // The nested finally blocks close the output before the input, and still close the input
        // if opening the output throws.
        InputStream fosfrom = new FileInputStream(fromFile);
        try {
            OutputStream fosto = new FileOutputStream(toFile);
            try {
                byte bt[] = new byte[1024];
                int c;
                // Copies 1024-byte chunks until read signals end of file.
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c); // 将内容写到新文件当中
                }
            } finally {
                fosto.close();
            }
        } finally {
            fosfrom.close();
        }
    }

    // 删除文件
	private void deleteFiles(String filePath) {
    	// Depth-first, so children are removed before their directory, because File.delete removes
    	// only empty directories.
    	System.out.println("delete file path:" + filePath);
    	File file = new File(filePath);
    	// A plain file skips the loop and is deleted directly; a missing path just makes delete
    	// return false.
    	if (file.isDirectory()) {
        	for (File subFile:file.listFiles()) {
        		if (subFile.isDirectory()) {
            		deleteFiles(subFile.getAbsolutePath());
        		} else {
            		subFile.delete();
        		}
        	}
    	}

    	file.delete();
	}
	
}
