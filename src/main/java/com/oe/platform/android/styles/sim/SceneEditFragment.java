/*
 * Edits one scene: its name, its icon, and an on/off action for each group or online device.
 * createContentView reads the scene id and loads the scene, its items, the online devices
 * (functions) and the sorted groups (devices) in the background. It then attaches an adapter whose
 * row 0 is a header and whose other rows list groups (mode 0) or devices (mode 1). A row's dialog
 * sends TransSceneItemAdd for on/off or TransSceneItemDel for cancel, and updates sceneItems on
 * success. The edited name is kept in editedName and sent as TransSceneModify when the user leaves
 * through the back or add button.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetTrans.TransSceneItemAdd;
import com.ws.up.frame.network.NetTrans.TransSceneItemDel;
import com.ws.up.frame.network.NetTrans.TransSceneModify;
import com.ws.up.frame.network.DeviceTimers.ConfigKeyBase;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.SceneItemRecord;

import java.util.List;
import java.util.Random;

/**
 * 场景编辑界面
 */
public class SceneEditFragment extends BaseFragment2
{
	private static final String TAG = SceneEditFragment.class.getSimpleName ( );
	
	
	/** 根布局 */
	private LinearLayout   rootLayout;
	/** 顶部控制栏布局 */
	private RelativeLayout topBar;
	/** 返回按钮 */
	private TintImageView  backButton;
	/** 标题 */
	private TextView       titleView;
	/** 添加按钮 */
	private TintImageView  addButton;
	
	/** 主界面 sceneRecycler */
	private RecyclerView sceneRecycler;
	/** 场景 */
	private Scene        scene;
	/** 场景条目 */
	private List<SceneItemRecord> sceneItems;
	/** 设备列表 */
	private List<Device> functions;
	/** 设备组列表 */
	private List<Group>  devices;
	
	/** 编辑后的名称 */
	private String editedName;
	/** 模式 0: 分组 1: 设备 */
	private int    mode   = 0;
	private Random random = new Random ( );
	
	
	/** 绑定视图 */
	private void bindViews(LinearLayout rootView)
	{
		// Caches the views this fragment uses; topBar must be set here before the no-argument
		// createContentView can return it.
		rootLayout = (LinearLayout) rootView.findViewById ( R.id.ll_root );
		topBar = (RelativeLayout) rootView.findViewById ( R.id.rl_top );
		backButton = (TintImageView) rootView.findViewById ( R.id.iv_back );
		titleView = (TextView) rootView.findViewById ( R.id.tv_title );
		addButton = (TintImageView) rootView.findViewById ( R.id.iv_add );
		sceneRecycler = (RecyclerView) rootView.findViewById ( R.id.rv_scene_item );
	}
	
	
	
	
	/**
	 * A missing or empty "uniId" shows a parameter error and leaves, though the inflated view is
	 * still returned. A null network shows error code 1004 and loads nothing.
	 */
	@Override
	protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		LinearLayout rootView = (LinearLayout) inflater.inflate ( R.layout.frag_sim_edit_scene, parent, false );
		bindViews ( rootView );
		
		
		Bundle args = getArguments ( );
		if ( args == null )
		{
			UiUtils.showToast ( R.string.params_error, false );
			goBack ( );
		}
		else
		{
			String uniIdText = args.getString ( "uniId", "" );
			if ( TextUtils.isEmpty ( uniIdText ) )
			{
				UiUtils.showToast ( R.string.params_error, false );
				goBack ( );
			}
			else
			{
				UniId sceneId = new UniId ( uniIdText );
				
				if ( network == null )
				{
					network = getNetwork ( );
				}
				if ( network == null )
				{
					UiUtils.showToast ( UiUtils.getString ( R.string.error_code ) + "1004" );
				}
				else
				{
					// The adapter is attached only after all four lists are loaded, because
					// getItemCount and binding read them directly.
					runInBackground ( ( ) -> {
						scene = network.getScene ( sceneId );
						sceneItems = network.listSceneItems ( sceneId );
						functions = network.listOnlineDevices ( );
						devices = network.listGroupsSorted ( );
						runOnUi ( ( ) -> {
							SceneItemAdapter adapter = new SceneItemAdapter ( );
							sceneRecycler.setAdapter ( adapter );
							sceneRecycler.setLayoutManager ( new LinearLayoutManager ( getContext ( ) ) );
						} );
					} );
					
					
					// Sends a rename only when the typed name is non-empty and differs from the
					// scene's name. The page closes at once without waiting for the reply; the
					// callback only shows a toast.
					View.OnClickListener backListener = v -> {
						if ( !TextUtils.isEmpty ( editedName ) && !editedName.equals ( scene.name ) )
						{
							NetTrans sceneModify = new TransSceneModify ( sceneId, editedName );
							sceneModify.setCallback ( ( trans, code, message ) -> UiUtils.showToast ( ( code == 0 ? R.string.operate_success : R.string.operate_failed ), false ) );
							sendTrans ( sceneModify );
						}
						goBack ( );
					};
					backButton.setOnClickListener ( backListener );
					// The add button uses the same listener, so it also saves the name and leaves.
					addButton.setOnClickListener ( backListener );
				}
			}
		}
		return rootView;
	}
	
	
	/**
	 * Tags the top bar with Boolean true and returns it. It returns null if called before
	 * bindViews has run.
	 */
	@Override
	protected ViewGroup createContentView( )
	{
		topBar.setTag (Boolean.valueOf(true));
		return topBar;
	}
	
	/**
	 * 列表适配器
	 */
	private class SceneItemAdapter extends android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>
	{
		/**
		 * A record with no act has not been saved yet, so it is sent as a new item; otherwise it
		 * is sent as an update. On success a new record is appended to sceneItems and the list is
		 * redrawn; a toast reports either outcome.
		 */
		private void setSceneItemEnabled( final SceneItemRecord item, boolean enabled)
		{
			boolean isNew = item.act == null;
			
			item.act = new ConfigKeyBase.OnOffType ( enabled );
			
			NetTrans update = new TransSceneItemAdd ( item, !isNew );
			
			update.setCallback ( (er, i, s) -> {
				int msg = R.string.operate_success;
				
				if ( i == 0 )
				{
					if ( isNew )
					{
						sceneItems.add(item);
					}
					runOnUi ( this::notifyDataSetChanged);
				}
				else
				{
					msg = R.string.operate_failed;
				}
				UiUtils.showToast ( msg, 0 );
			} );
			
			sendTrans (update);
		}
		
		@Override
		public int getItemCount( )
		{
			// The extra row is the header. For example, 3 groups in mode 0 give 4 rows.
			return mode == 0 ? devices.size ( ) + 1 : functions.size ( ) + 1;
		}
		
		@Override
		public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, final int position)
		{
			if ( getItemViewType (position) == 0 ) // position == 0
			{
				HeaderViewHolder temp = (HeaderViewHolder) holder;
				// Shows the name the user has typed, if any, so a typed name is not lost when the
				// list is redrawn.
				temp.nameInput.setText ( editedName == null ? scene.name : editedName );
				temp.nameInput.addTextChangedListener ( new TextWatcher ( )
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
						if ( s != null )
						{
							editedName = s.toString ( );
						}
					}
				} );
				temp.deviceSelectIcon.setImageResource ( mode == 1 ? R.drawable.green_circle_selected : R.drawable.green_circle_gray );
				temp.groupSelectIcon.setImageResource ( mode == 0 ? R.drawable.green_circle_selected : R.drawable.green_circle_gray );
				// Switching mode only redraws; getItemCount and the rows then read the other list.
				temp.deviceLayout.setOnClickListener ( v -> {
					mode = 1;
					notifyDataSetChanged ( );
				} );
				temp.groupLayout.setOnClickListener ( v -> {
					mode = 0;
					notifyDataSetChanged ( );
				} );
				
				DeviceIconBinder.bindIcon ( scene.sceneId, temp.iconView );
				
				temp.selectIconLayout.setOnClickListener ( view -> {
					// The typed name is saved first so it survives the trip to IconPicFragment and
					// back.
					editedName = temp.nameInput.getText ( ).toString ( );
					Bundle args = new Bundle ( );
					args.putString ( "uniId", scene.sceneId.toString ( ) );
					startFragment ( IconPicFragment.class, args );
				} );
			}
			else
			{
				// Row positions are shifted by one for the header. For example, position 3 in mode
				// 0 shows devices.get(2).
				TaskItemHolder temp = (TaskItemHolder) holder;
				UniId targetId;
				if ( mode == 0 )
				{
					Group device = devices.get ( position - 1 );
					temp.targetName.setText ( device.name );
					targetId = device.groupId;
				}
				else
				{
					Device function = functions.get ( position - 1 );
					temp.targetName.setText ( function.name );
					targetId = function.devId;
				}
				
				// contains and indexOf compare using SceneItemRecord.equals. A matching stored
				// record replaces the new one, so its itemId and act are used below.
				SceneItemRecord item = scene.createRule ( targetId, null, 0L );
				if ( sceneItems.contains ( item ) )
				{
					item = sceneItems.get ( sceneItems.indexOf ( item ) );
					temp.clickToSetText.setVisibility ( View.INVISIBLE );
					temp.functionLayout.setVisibility ( View.VISIBLE );
					// An act whose power value is 1 shows as on; any other value shows as off.
					temp.taskText.setText ( ((ActContext.PowerAction) item.act.toAction()).power.value == 1 ? R.string.on : R.string.off );
				}
				else
				{
					temp.clickToSetText.setVisibility ( View.VISIBLE );
					temp.functionLayout.setVisibility ( View.INVISIBLE );
				}
				
				// Copies item into an effectively final variable so the dialog lambdas can capture
				// it.
				SceneItemRecord itemRec = item;
				
				holder.itemView.setOnClickListener ( view -> UiUtils.showDialog ( getActivity ( ), R.layout.dialog_edit_scene_item_, ( dialog, window ) -> {
					TextView function = (TextView) window.findViewById ( R.id.tv_function );
					LinearLayout on = (LinearLayout) window.findViewById ( R.id.ll_on );
					LinearLayout off = (LinearLayout) window.findViewById ( R.id.ll_off );
					LinearLayout cancel = (LinearLayout) window.findViewById ( R.id.ll_cancel );
					ImageView onIcon = (ImageView) window.findViewById ( R.id.iv_select_on );
					ImageView offIcon = (ImageView) window.findViewById ( R.id.iv_select_off );
					ImageView cancelIcon = (ImageView) window.findViewById ( R.id.iv_select_cancel );
					
					// The dialog's starting text comes from the row's task text; an unset row
					// shows the "not set" string.
					String content = temp.taskText.getText ( ).toString ( ).trim ( );
					if ( !TextUtils.isEmpty ( content ) )
					{
						function.setText ( content );
						
						if ( SceneEditFragment.this.getResources ( ).getString ( R.string.on ).equals ( content ) )
						{
							on.callOnClick ( );
						}
						else
						{
							off.callOnClick ( );
						}
					}
					else
					{
						function.setText ( SceneEditFragment.this.getResources ( ).getString ( R.string.not_set ) );
					}
					
					// Both on and off close the dialog before sending, and the row changes only
					// after the reply redraws the list.
					on.setOnClickListener ( view1 -> {
						function.setText ( R.string.on );
						onIcon.setImageResource ( R.drawable.green_circle_selected );
						offIcon.setImageResource ( R.drawable.green_circle_gray );
						dialog.dismiss ( );
						setSceneItemEnabled ( itemRec, true );
					} );
					off.setOnClickListener ( view1 -> {
						function.setText ( R.string.off );
						offIcon.setImageResource ( R.drawable.green_circle_selected );
						onIcon.setImageResource ( R.drawable.green_circle_gray );
						dialog.dismiss ( );
						setSceneItemEnabled ( itemRec, false );
					} );
					// Only a record that has an act, meaning a saved one, is deleted on the
					// device. For an unsaved row, cancel just closes the dialog.
					cancel.setOnClickListener ( view1 -> {
						if ( itemRec.act != null )
						{
							NetTrans delete = new TransSceneItemDel ( scene.sceneId, itemRec.itemId );
							delete.setCallback ( (er2, i, s) -> {
								if ( i == 0 )
								{
									UiUtils.showToast ( R.string.operate_success, false );
									sceneItems.remove ( itemRec );
									// this here is the adapter, so a successful delete redraws the
									// list without the removed record.
									runOnUi ( this::notifyDataSetChanged);
								}
								else
								{
									UiUtils.showToast ( R.string.operate_failed, false );
								}
							} );
							
							sendTrans ( delete );
						}
						dialog.dismiss ( );
					} );
				} ) );
			}
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Type 0 marks the header at position 0; every other row uses type 1.
			return position == 0 ? 0 : 1;
		}
		
		@Override
		public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
		{
			android.support.v7.widget.RecyclerView.ViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from ( getActivity ( ) );
			if ( type == 0 )
			{
				holder = new HeaderViewHolder ( inflater.inflate ( R.layout.header_sim_edit_scene, parent, false ) );
			}
			else
			{
				holder = new TaskItemHolder ( inflater.inflate ( R.layout.item_create_scene, parent, false ) );
			}
			return holder;
		}
	}
	
	/**
	 * sceneRecycler 头部
	 */
	private class HeaderViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder
	{
		LinearLayout selectIconLayout;
		ImageView    iconView;
		EditText     nameInput;
		LinearLayout chooseLayout;
		LinearLayout groupLayout;
		ImageView    groupSelectIcon;
		LinearLayout deviceLayout;
		ImageView    deviceSelectIcon;
		
		/**
		 * Looks each header view up once per holder, so binding does no repeated searches.
		 */
		HeaderViewHolder(View itemView)
		{
			super ( itemView );
			
			selectIconLayout = (LinearLayout) itemView.findViewById ( R.id.ll_select_icon );
			iconView = (ImageView) itemView.findViewById ( R.id.iv_icon );
			nameInput = (EditText) itemView.findViewById ( R.id.et_name );
			chooseLayout = (LinearLayout) itemView.findViewById ( R.id.ll_choose );
			groupLayout = (LinearLayout) itemView.findViewById ( R.id.ll_group );
			groupSelectIcon = (ImageView) itemView.findViewById ( R.id.iv_select_room );
			deviceLayout = (LinearLayout) itemView.findViewById ( R.id.ll_device );
			deviceSelectIcon = (ImageView) itemView.findViewById ( R.id.iv_select_device );
		}
	}
	
	/**
	 * sceneRecycler 列表项
	 */
	private class TaskItemHolder extends android.support.v7.widget.RecyclerView.ViewHolder
	{
		TextView     targetName;
		TextView     taskText;
		ImageView    taskIcon;
		LinearLayout functionLayout;
		TextView     clickToSetText;
		
		/**
		 * Looks each row view up once per holder.
		 */
		TaskItemHolder(View itemView)
		{
			super ( itemView );
			targetName = (TextView) itemView.findViewById ( R.id.tv_target_name );
			taskText = (TextView) itemView.findViewById ( R.id.tv_task );
			taskIcon = (ImageView) itemView.findViewById ( R.id.iv_task_icon );
			functionLayout = (LinearLayout) itemView.findViewById ( R.id.ll_function );
			clickToSetText = (TextView) itemView.findViewById ( R.id.tv_click_to_set );
		}
	}
}
