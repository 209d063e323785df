/*
 * Container for one backed-up contact: top-level contact fields, thirteen lists of detail rows
 * (phones, emails, group links, addresses and so on), and backup bookkeeping. It implements
 * BackupUtils.Defs without adding methods for it. Each list is declared null and then replaced by
 * an empty Vector in the constructor, so a newly built contact never has a null list.
 */
package com.mellenia.backup.parse;

import com.mellenia.backup.BackupUtils;

import java.util.Vector;

public class StructContact implements BackupUtils.Defs{
	public long contactId;								// 联系人ID
	public String display_name 		= "";				// 显示名称
	public int hasPhoneNumber;							// 是否有电话号码
	public int timesContacted;							// 联系次数，表明多少次联系过这个人
	public int sendToVoicemail;							// 是否总是发往语音信箱
	public long lastTimeContacted;						// 最后一次联系时间
	public int starred;									// 是否加入星标
	public String customRingtone   	= "";				// 定制的振铃
	
	public String accountName		= "";				// 联系人的来源
	public String accountType		= "";				// 联系人来源的类型
	
    /**
     * The null initializers run before the constructor body, which then overwrites each with a new
     * Vector.
     */
    public Vector<StructContactPhone> mPhone 		= null;
    public Vector<StructContactEmail>  mEmail 		= null;
    /**
     * mGroup holds group-membership links (StructContactGroupShip), not StructContactGroup rows.
     */
    public Vector<StructContactGroupShip>   mGroup 	= null;
    public Vector<StructContactIM>     mIM 			= null;
    public Vector<StructContactNickname> mNick    	= null;
    public Vector<StructContactNote>	mNote 		= null;
    public Vector<StructContactOrganiza> mOrgan 	= null;
    public Vector<StructContactEvent>    mEvent 	= null;
    public Vector<StructContactPhoto>    mPhoto 	= null;
    public Vector<StructContactRelation> mRelat 	= null;
    public Vector<StructContactStructure>mSturct 	= null;
    public Vector<StructContactPostal> mPostal 		= null;
    public Vector<StructContactWebsite> mWeb	 	= null;
    
    // 备份参数信息
    public long				position;				// 位置
	/**
	 * backupType starts at -1, unlike the 0 default of the other record types' backupType fields.
	 */
	public int				backupType = -1;		// 是哪一种备份信息

	// 初始化
	public StructContact() {
		mPhone = new Vector<StructContactPhone>();
		mEmail = new Vector<StructContactEmail>();
		mGroup = new Vector<StructContactGroupShip>();
		mIM = new Vector<StructContactIM>();
		mNick = new Vector<StructContactNickname>();
		mNote = new Vector<StructContactNote>();
		mOrgan = new Vector<StructContactOrganiza>();
		mEvent = new Vector<StructContactEvent>();
		mPhoto = new Vector<StructContactPhoto>();
		mRelat = new Vector<StructContactRelation>();
		mSturct = new Vector<StructContactStructure>();
		mPostal = new Vector<StructContactPostal>();
		mWeb = new Vector<StructContactWebsite>();
	}
}
