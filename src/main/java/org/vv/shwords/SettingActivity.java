/*
 * Settings screen with two delete icons, each asking for confirmation in a dialog before removing
 * files from the app's cache directory. The first removes every cached file whose name ends in
 * "mp3"; the second removes the single recording named record.amr. Both show a toast afterwards,
 * and cancel only closes the dialog.
 */
package org.vv.shwords;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class SettingActivity extends AppCompatActivity
{


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		ImageView ivDel = findViewById(R.id.iv_del);
		ImageView ivDel2 = findViewById(R.id.iv_del2);
		
		ivDel.setOnClickListener((view) ->
				{
					AlertDialog.Builder d = new AlertDialog.Builder(this);
					AlertDialog dialog = d.setTitle("确认一下").setMessage("是否清除所有缓存？").setPositiveButton("清除" , (DialogInterface dialog1 , int which) ->{
						// Only the cache directory is scanned; subdirectories are not searched.
						File filesDir = getCacheDir();
						if(filesDir.exists())
						{
							// The filter tests only the name ending, so any name ending in "mp3"
							// matches, with or without a dot before it.
							File[] fs = filesDir.listFiles((File file , String name) ->
							{
								if(name.endsWith("mp3"))
								{
									return true;
								}
								return false;
							});
							// Delete results are not checked, and the toast below shows
							// regardless.
							for(int i = 0; i < fs.length; i++)
							{
								fs[i].delete();
							}
						}
						Toast.makeText(this , "已经清除所以缓存语音" , Toast.LENGTH_SHORT).show();
					}).setNegativeButton("取消" , (DialogInterface dialog12 , int which12) ->{
						dialog12.dismiss();
					}).create();
					dialog.show();
				});
		
		ivDel2.setOnClickListener((View view) ->{
				AlertDialog.Builder d = new AlertDialog.Builder(this);
				AlertDialog dialog = d.setTitle("确认一下").setMessage("是否删除录音？").setPositiveButton("删除" , (DialogInterface dialog1 , int which) ->{
					// The recording is a fixed file name in the cache directory, and deleting it
					// is skipped when it is absent.
					File record = new File(getCacheDir(), "record.amr");
					if(record.exists())record.delete();
					Toast.makeText(this , "已删除录音文件" , Toast.LENGTH_SHORT).show();
				}).setNegativeButton("取消" , (DialogInterface dialog12 , int which12) ->{
					dialog12.dismiss();
				}).create();
				dialog.show();
		});
	}

}
