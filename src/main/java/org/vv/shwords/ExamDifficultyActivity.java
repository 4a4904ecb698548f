/*
 * Runs a 25-question multiple-choice quiz in three phases: the start button resets the counters
 * and fetches questions on a background thread, the handler callback on the main thread stores
 * them and shows the first one, and each tap on an option grades it and reveals the next button.
 * The fields currentId, rightCount, score, exam and rbs are shared across these callbacks.
 * nextExam must run only after the list has been filled by the handler. When all questions are
 * used up, showEnd returns to the start panel with the score and a verdict.
 */
package org.vv.shwords;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.vv.business.ExamUtils;
import org.vv.business.GDTBanner;
import org.vv.vo.DifficultyExam;

public class ExamDifficultyActivity extends AppCompatActivity
{

	/**
	 * Also the score denominator, so each right answer is worth 100 / 25 = 4 points.
	 */
	private static final int COUNT = 25;//试题总数
	
	/**
	 * Message code with which the loading thread hands the fetched questions to the handler.
	 */
	private static final int Load_Data = 0x1000;

	ScrollView sv;
	LinearLayout llStart;
	TextView tvSentence;
	TextView tvVerify;
	RadioGroup rdgOption;
	TextView tvNext;
	TextView tvScore;//分数
	Button btnStart;
	TextView tvTip;//总评
	
	/**
	 * Six verdict texts; showEnd picks one by score band, lowest band at index 0.
	 */
	String[] rates = new String[6];

	ExamUtils examUtils;
	RadioButton[] rbs;
	DifficultyExam exam;
	List<DifficultyExam> list = new ArrayList<>();
	/**
	 * Index of the next question to show; once nextExam has run it also equals the number of
	 * questions shown so far.
	 */
	int currentId = 0;
	int rightCount;
	/**
	 * Percentage of right answers over all COUNT questions, not just the ones answered so far.
	 */
	float score;
	
	/**
	 * Built during activity construction on the main thread, so the callback runs there and may
	 * touch views.
	 */
	Handler handler = new Handler(new MyHandlerCallback());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_difficulty);
		examUtils = new ExamUtils();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		sv = findViewById(R.id.sv);
		llStart = findViewById(R.id.ll_start);
		tvSentence = findViewById(R.id.tv_sentence);
		tvVerify = findViewById(R.id.tv_verify);
		rdgOption = findViewById(R.id.rdg_option);
		tvNext = findViewById(R.id.tv_next);
		tvScore = findViewById(R.id.tv_score);
		tvTip = findViewById(R.id.tv_tip);
		tvNext.setOnClickListener((View view) ->
									{
										nextExam();
									});
		rdgOption.setOnClickListener((View view) ->
									{

									});
		rdgOption.setOnCheckedChangeListener((RadioGroup group , int checkedId) ->
		{
			View v = group.findViewById(checkedId);
			// The isPressed check lets only selections made by the user's touch be graded; check
			// changes that come from anything else are ignored.
			if(null != v && v.isPressed())
			{
				RadioButton button = findViewById(group.getCheckedRadioButtonId());
				if(null == button)
					return;
				String answer = button.getText().toString();
				// Grading compares the option's visible text with the answer string, so the two
				// must match exactly.
				if(answer.equals(exam.getAnswer()))
				{
					tvVerify.setText(R.string.verify_right);
					tvVerify.setTextColor(getResources().getColor(R.color.black));
					rightCount++;
				}
				else
				{
					tvVerify.setText(getString(R.string.verify_wrong) + exam.getAnswer());
					tvVerify.setTextColor(getResources().getColor(R.color.dark_red));
				}
				// Disabling every option after the first choice stops a second tap from counting
				// the same question again.
				for(RadioButton rb : rbs)
				{
					rb.setEnabled(false);
				}
				// For example, 20 right gives 20 / 25 * 100 = 80.
				score = rightCount * 1.0f / COUNT * 100;
				tvNext.setVisibility(TextView.VISIBLE);
			}
		});
		
		btnStart = findViewById(R.id.btn_start);
		btnStart.setOnClickListener((View view) ->
									{
										// Counters are reset before loading, so a restart after
										// showEnd begins a fresh round.
										currentId = 0;
										rightCount = 0;
										// Shows "1/25" while the questions load.
										tvScore.setText((currentId + 1) + "/" + COUNT);//显示开始
										loadData();
									});
		
		rates[0] = getString(R.string.rate15);
		rates[1] = getString(R.string.rate20);
		rates[2] = getString(R.string.rate25);
		rates[3] = getString(R.string.rate30);
		rates[4] = getString(R.string.rate35);
		rates[5] = getString(R.string.rate40);

		/**显示开始界面*/
		llStart.setVisibility(LinearLayout.VISIBLE);
		// The quiz panel stays hidden until the handler receives the questions.
		sv.setVisibility(ScrollView.INVISIBLE);
		new GDTBanner(this);
	}
	
	
	private void loadData()
	{
		// The fetch runs off the main thread; its result goes back through the handler, because
		// views may only be changed on the main thread.
		new Thread(() ->{
			Message msg = handler.obtainMessage(Load_Data);
			msg.obj = examUtils.getDifficultyExams(COUNT);
			handler.sendMessage(msg);
		}).start();
	}
	
	/** 
	 * Description：显示下一个试题
	 */
	private void nextExam()
	{
		// Reached when next is tapped after the last question, whose button reads "complete".
		if(currentId >= COUNT)
		{
			showEnd();
			return;
		}
		// Clears the previous question's buttons; rbs is rebuilt below to hold only the current
		// ones.
		rdgOption.removeAllViews();
		exam = list.get(currentId);
		tvSentence.setText(exam.getQuestion());
		tvVerify.setText(" ");
		//添加答案
		int optionCount = exam.getOptions().size();
		rbs = new RadioButton[optionCount];
		for(int i = 0; i < optionCount; i++)
		{
			// Inflated without a parent; layout params are set by hand just below, before adding
			// to the group.
			rbs[i] = (RadioButton) LayoutInflater.from(this)
				.inflate(R.layout.item_radio , null , false);
			rbs[i].setText(exam.getOptions().get(i));
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			// Margins are 24dp left and right and 8dp top and bottom, converted to pixels.
			lp.setMargins(dip2px(24) , dip2px(8) , dip2px(24) , dip2px(8));
			rbs[i].setLayoutParams(lp);
			rdgOption.addView(rbs[i]);
		}
		// Advancing here means the counter text reads 1-based, for example "1/25" for the first
		// question.
		currentId++;
		// The next button stays hidden until an answer is chosen.
		tvNext.setVisibility(View.INVISIBLE);
		// When the last question is on screen, the button reads "complete", and the next tap hits
		// the guard at the top, which ends the quiz.
		if(currentId >= COUNT)
		{
			currentId = COUNT;
			tvNext.setText(R.string.complete);
		}
		tvScore.setText(currentId + "/" + COUNT);
	}

	private void showEnd()
	{
		llStart.setVisibility(LinearLayout.VISIBLE);
		sv.setVisibility(ScrollView.INVISIBLE);
		// Recomputed from rightCount, so the result is right even if the last question was never
		// answered.
		score = rightCount * 1.0f / COUNT * 100;
		//显示分数和评语
		String s = String.format(Locale.getDefault(), "%.0f" , score) + "分";//第一行显示分数的字符串
		// The score is rounded to a whole number and gets the suffix 分. Its text size is half the
		// score in dp, at least 16: a score of 80 gives 40, a score of 20 gives 16.
		float textSize = score / 2 < 16 ? 16 : score / 2;
		// Bands are up to 37.5, 50, 62.5, 75 and 87.5, and above that. With 4-point steps, 36 maps
		// to rates[0], 40 to rates[1] and 88 to rates[5].
		if(score <= 37.5)
		{
			s = s + "\n\n" + rates[0];
			SpannableString ss = new SpannableString(s);
			// The first span covers the score text up to the two newlines; the second covers the
			// verdict at a fixed 24dp. The newlines between them carry neither span.
			ss.setSpan(new AbsoluteSizeSpan((int) textSize , true) , 0 , s.length() - rates[0].length() - 2 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(24, true) , s.length() - rates[0].length() , s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(ss);
		}
		else if(score > 37.5 && score <= 50)
		{
			s = s + "\n\n" + rates[1];
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new AbsoluteSizeSpan((int) textSize , true) , 0 , s.length() - rates[1].length() - 2 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(24, true) , s.length() - rates[1].length() , s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(ss);
		}
		else if(score > 50 && score <= 62.5)
		{
			s = s + "\n\n" + rates[2];
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new AbsoluteSizeSpan((int) textSize , true) , 0 , s.length() - rates[2].length() - 2 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(24, true) , s.length() - rates[2].length() , s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(ss);
		}
		else if(score > 62.5 && score <= 75)
		{
			s = s + "\n\n" + rates[3];
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new AbsoluteSizeSpan((int) textSize , true) , 0 , s.length() - rates[3].length() - 2 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(24, true) , s.length() - rates[3].length() , s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(ss);
		}
		else if(score > 75 && score <= 87.5)
		{
			s = s + "\n\n" + rates[4];
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new AbsoluteSizeSpan((int) textSize , true) , 0 , s.length() - rates[4].length() - 2 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(24, true) , s.length() - rates[4].length() , s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(ss);
		}
		else
		{
			s = s + "\n\n" + rates[5];
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new AbsoluteSizeSpan((int) textSize , true) , 0 , s.length() - rates[5].length() - 2 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan(24, true) , s.length() - rates[5].length() , s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(ss);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}
	
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event)
	{
		// Back closes the screen with a slide-right animation instead of the default transition.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			overridePendingTransition(R.anim.view_move_right_show , R.anim.view_move_right_hide);
			return true;
		}
		return super.onKeyDown(keyCode , event);
	}
	
	public int dip2px(float dpValue)
	{
		// Rounds to the nearest pixel: 24dp at density 2.0 gives 48 + 0.5, which truncates to 48.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	class MyHandlerCallback implements Handler.Callback
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.what == Load_Data)
			{
				// Replaces rather than appends, so a new round does not keep the previous round's
				// questions.
				list.clear();
				list.addAll((List<DifficultyExam>) msg.obj);
				llStart.setVisibility(LinearLayout.INVISIBLE);
				sv.setVisibility(ScrollView.VISIBLE);
				nextExam();
				// Restores the label after a previous round left it reading "complete".
				tvNext.setText(R.string.next);
			}
			return true;
		}
		
	}
}
