/*
 * Shows a list of apps described in a bundled XML resource and opens the chosen one. A background
 * thread parses the XML and posts the entries to the handler; the handler appends them to the list
 * that the adapter reads and refreshes the view, so the list is only changed on the main thread.
 * Tapping this app's own entry closes the screen. Tapping an installed app launches it. Tapping
 * any other entry opens its store page.
 */
package org.vv.shwords;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.vv.vo.App;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyAppActivity extends AppCompatActivity
{

	private static final int LOAD_DATA_START = 0x1000;
	private static final int LOAD_DATA_COMPLETE = 0x1001;
	private static final int LOAD_DATA_ERROR = 0x1002;
	
	ListView lvApps;
	
	/**
	 * Backing data of the adapter; filled only from the handler callback.
	 */
	ArrayList<App> list = new ArrayList<>();
	MyAdapter adapter;
	

	Handler handler = new Handler(new MyHandlerCallback());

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
		setContentView(R.layout.activity_myapp);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		lvApps = findViewById(R.id.lv_apps);
		
		lvApps.setOnItemClickListener((AdapterView<?> parent , View view , int position , long id) ->
									{
										App app = (App) parent.getAdapter().getItem(position);
										// The current app is matched by package name, and tapping
										// it simply closes this screen.
										if(getPackageName().equals(app.getPackageName()))
										{
											//当前app，不用启动
											finish();
											return;
										}
										if(checkInstall(app.getPackageName()))
										{
											// Launches the target by an explicit class name formed
											// as package name + ".WelcomeActivity"; the target app
											// needs an activity with that name.
											ComponentName component = new ComponentName(app.getPackageName() , app.getPackageName() + ".WelcomeActivity");
											Intent intent = new Intent();
											intent.setComponent(component);
											intent.setAction(Intent.ACTION_VIEW);
											startActivity(intent);
											return;
										}
										//没有安装，启动应用市场
										Intent intent = new Intent(Intent.ACTION_VIEW);
										// The market scheme is handled by an installed store app;
										// if none exists, the exception below shows a toast.
										Uri uri = Uri.parse("market://details?id=" + app.getPackageName());
										intent.setData(uri);
										try
										{
											startActivity(intent);
										}
										catch(ActivityNotFoundException e)
										{
											Toast.makeText(this , "not find any market" , Toast.LENGTH_SHORT).show();
										}
									});
		adapter = new MyAdapter(this);
		lvApps.setAdapter(adapter);
		
		// Parsing runs off the main thread; results arrive through LOAD_DATA_COMPLETE.
		new Thread(new Runnable(){

				@Override
				public void run()
				{
					handler.sendEmptyMessage(LOAD_DATA_START);
					loadData();
				}
			}).start();
	}
	
	private void loadData()
	{
		//解析数据，放入list中
		//从xml文件加载
		Document doc = null;
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Read through the class loader, so the path is relative to the classpath root, not to
			// the assets folder.
			doc = builder.parse(this.getClass().getClassLoader().getResourceAsStream("org/vv/data/more.xml"));
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		
		Element root = doc.getDocumentElement();
		// Each app element supplies name, intro, icon and packageName attributes.
		NodeList lis = root.getElementsByTagName("app");
		ArrayList<App> apps = new ArrayList<>();
		
		for(int i = 0; i < lis.getLength(); i++)
		{
			Element ele = (Element) lis.item(i);
			String name = ele.getAttribute("name");
			String intro = ele.getAttribute("intro");
			String icon = ele.getAttribute("icon");
			String packageName = ele.getAttribute("packageName");
			
			App app = new App(name , intro , icon , packageName);
			// The icon attribute is looked up as a drawable name in this app; getIdentifier
			// returns 0 when no drawable has that name.
			int resId = getResources().getIdentifier(icon , "drawable" , getPackageName());
			app.setIconResId(resId);
			apps.add(app);
		}
		// The entries reach the adapter's list on the main thread, together with the refresh.
		handler.obtainMessage(LOAD_DATA_COMPLETE , apps).sendToTarget();
	}

	/** 
	 * Description：判断应用是否已经安装
	 */
	private boolean checkInstall(String packageName)
	{
		try
		{
			// A NameNotFoundException from the package manager is taken to mean the app is not
			// installed.
			getPackageManager().getPackageInfo(packageName , 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	/**
	 * Reads the outer activity's list directly, so notifyDataSetChanged is enough after the list
	 * changes.
	 */
	class MyAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		
		public MyAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			App app = list.get(position);
			ViewHolder vh = null;
			View v = null;
			// Recycled rows keep their looked-up child views in the tag, so findViewById runs only
			// for new rows.
			if(convertView == null)
			{
				vh = new ViewHolder();
				v = inflater.inflate(R.layout.myapp_item , null , false);
				
				vh.tvName = v.findViewById(R.id.tv_name);
				vh.tvIntro = v.findViewById(R.id.tv_intro);
				vh.ivLogo = v.findViewById(R.id.iv_logo);
				vh.tvInstall = v.findViewById(R.id.tv_install);
				v.setTag(vh);
			}
			else
			{
				v = convertView;
				vh = (ViewHolder) v.getTag();
			}
			vh.tvName.setText(app.getName());
			vh.tvIntro.setText(app.getIntro());
			vh.ivLogo.setImageResource(app.getIconResId());
			// Install state is checked again each time a row is bound, so it reflects the device
			// at scroll time.
			if(checkInstall(app.getPackageName()))
			{
				vh.tvInstall.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.tvInstall.setVisibility(View.GONE);
			}
			return v;
		}
		
	}
	
	static class ViewHolder
	{
		public TextView tvName;
		public TextView tvIntro;
		public ImageView ivLogo;
		public TextView tvInstall;
	}
	
	/**数据加载完成后刷新列表*/
	class MyHandlerCallback implements Handler.Callback
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.what == LOAD_DATA_COMPLETE)
			{
				// Appends to the existing list; loading is started once per onCreate.
				list.addAll((ArrayList<App>) msg.obj);
				adapter.notifyDataSetChanged();
			}
			return true;
		}
		
	}
}
