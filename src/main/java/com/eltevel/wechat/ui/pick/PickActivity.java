/*
 * Hosts the picker screen, which shows either a contact-picking or a conversation-picking fragment
 * in one container and keeps the selection state that fragment reads and changes through the
 * public methods. initData picks pickType from the intent, and sets externalUri when the screen is
 * opened with a data string by a logged-in user. initWidget then builds the lists, loads source
 * persons for the contact modes and adds the matching fragment. The list getters dedupe and return
 * the activity's own lists, so callers share them. onDestroy clears and drops all five
 * collections.
 */
package com.eltevel.wechat.ui.pick;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eltevel.common.utils.ActivityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.ui.pick.contact.PickContactFragment;
import com.eltevel.wechat.ui.pick.conversation.PickConversationFragment;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class PickActivity extends BaseActivity {

    /**
     * Created in initWidget for every mode; in collection-editing mode it starts as a copy of
     * sourcePersons.
     */
    private List<Person> selectedPersons; //选中的人员列表
    private SparseArray<WorkGroup> selectedWorkGroups4PickContact; //选中的联系人界面的工作组列表
    private SparseArray<WorkGroup> selectWorkGroups4PickConversation; //选中的会话界面的工作组列表
    /**
     * Created only in the conversation branch of initWidget, so the conversation methods below
     * need a conversation mode.
     */
    private List<Conversation> selectedConversations; //选中的会话列表
    /**
     * Set in initData; it stays 0 when the intent carries no extras and no usable data string.
     */
    private int pickType;
    /**
     * Filled in initWidget according to the contact mode; the adapter draws these persons with a
     * separate mark except when collected persons are being edited.
     */
    private List<Person> sourcePersons; //来源人员列表
    /**
     * Non-null only after an external launch whose data string decoded and parsed without an
     * exception.
     */
    private Uri externalUri;

    public Uri getExternalUri() {
        return externalUri;
    }

    /**
     * removeAll changes the caller's list itself, so persons already in the source are removed
     * there and can never be selected through this method.
     */
    public void addSelectedPersons(List<Person> persons) {
        persons.removeAll(getSourcePersons());
        for (Person person : persons)
            addSelectedPerson(person);
    }

    /**
     * The duplicate check uses Person.equals, and the list must already exist, so this needs
     * initWidget to have run.
     */
    public void addSelectedPerson(Person person) {
        if (!selectedPersons.contains(person))
            selectedPersons.add(person);
    }

    public void removeSelectedPerson(Person person) {
        selectedPersons.remove(person);
    }

    /**
     * The null check lets this be called after onDestroy has dropped the list.
     */
    public void clearSelectedPerson() {
        if (selectedPersons != null)
            selectedPersons.clear();
    }

    /**
     * Dedupes the live list in place, keeping first-seen order, and returns that same list, so a
     * caller that changes it changes the selection.
     */
    public List<Person> getSelectedPersons() {
        return (List<Person>) removeDuplicate(selectedPersons);
    }

    /**
     * Example: selected persons with ids 3, 7 and 3 again give ",3,7" in the builder and return
     * "3,7"; an empty selection returns null rather than an empty string.
     */
    public String getSelectedPersonIds() {
        StringBuilder sb = new StringBuilder();
        List<Person> persons = (List<Person>) removeDuplicate(selectedPersons);
        for (Person person : persons) {
            sb.append(",").append(person.getId());
        }
        return sb.length() > 0 ? sb.substring(1) : null;
    }

    /**
     * Each call also dedupes sourcePersons in place, which also happens from addSelectedPersons
     * and on every contact row bind.
     */
    public List<Person> getSourcePersons() {
        return (List<Person>) removeDuplicate(sourcePersons);
    }

    /**
     * Needs a conversation mode, since selectedConversations is created only there.
     */
    public void addSelectedConversation(Conversation c) {
        if (!selectedConversations.contains(c))
            selectedConversations.add(c);
    }

    public void removeSelectedConversation(Conversation c) {
        selectedConversations.remove(c);
    }

    public List<Conversation> getSelectedConversations() {
        return (List<Conversation>) removeDuplicate(selectedConversations);
    }

    /**
     * Keyed by the work group id, so adding the same group twice keeps a single entry.
     */
    public void addSelectedWorkGroup4PickContact(WorkGroup workGroup) {
        if (selectedWorkGroups4PickContact != null)
            selectedWorkGroups4PickContact.put(Integer.valueOf(workGroup.getId()), workGroup);
    }

    public void clearSelectedWorkGroups4PickContact() {
        if (selectedWorkGroups4PickContact != null)
            selectedWorkGroups4PickContact.clear();
    }

    /**
     * Returns the live map, not a copy.
     */
    public SparseArray<WorkGroup> getSelectWorkGroups4PickContact() {
        return selectedWorkGroups4PickContact;
    }

    /**
     * Silently does nothing outside conversation modes, where the map stays null.
     */
    public void addSelectedWorkGroup4PickConversation(WorkGroup workGroup) {
        if (selectWorkGroups4PickConversation != null)
            selectWorkGroups4PickConversation.put(Integer.valueOf(workGroup.getId()), workGroup);
    }

    public void clearSelectedWorkGroups4PickConversation() {
        if (selectWorkGroups4PickConversation != null)
            selectWorkGroups4PickConversation.clear();
    }

    public SparseArray<WorkGroup> getSelectWorkGroups4PickConversation() {
        return selectWorkGroups4PickConversation;
    }


    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_framlayout);
    }

    @Override
    protected void initData() {
        super.initData();
        // Extras without a data string mean an in-app launch that names the pick type; a non-empty
        // data string means an external launch even when extras are present.
        if (getIntent().getExtras() != null && TextUtils.isEmpty(getIntent().getDataString())) {
            pickType = getIntent().getExtras().getInt("pickType");
        } else if (!TextUtils.isEmpty(getIntent().getDataString())) {//从外面进入
            if (TextUtils.isEmpty(Cache.getConstant(this, "accesstoken"))) {//没有登录去登录
                // Returning here leaves pickType and externalUri unset.
                ActivityUtil.skipActivity(this, LoginActivity.class);
                return;
            }
            try {
                // The data string is URL-decoded before parsing; if either step throws,
                // externalUri stays null and pickType is not switched to the share mode.
                externalUri = Uri.parse(URLDecoder.decode(getIntent().getDataString(), "utf-8"));
                pickType = Constant.pickType.CONVERSATION_SHARE_APP;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Contact state is created for every mode, so the contact getters and adders work in
        // conversation modes too.
        selectedWorkGroups4PickContact = new SparseArray<>();
        selectedPersons = new ArrayList<>();
        sourcePersons = new ArrayList<>();
        // 100-104 选择联系人，105-110 选择会话
        if (pickType == Constant.pickType.CONTACT_MODIFY_COLLECTION
                || pickType == Constant.pickType.CONTACT_ADD_WORKGROUP
                || pickType == Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON
                || pickType == Constant.pickType.CONTACT_FOR_WEB
                || pickType == Constant.pickType.CONTACT_FOR_WEB_JSBRIDGE) {
            if (pickType == Constant.pickType.CONTACT_MODIFY_COLLECTION) {
                // Editing collected persons: the selection starts as a copy of the current
                // collected persons.
                sourcePersons.addAll(SQLs.getCollectedPersons());
                selectedPersons.addAll(sourcePersons);
            } else if (pickType == Constant.pickType.CONTACT_ADD_WORKGROUP && getIntent().getExtras() != null) {
                List<Person> persons = getIntent().getExtras().getParcelableArrayList("sourcePersons");
                if (persons != null)
                    sourcePersons.addAll(persons);
            } else if (pickType == Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON && getIntent().getExtras() != null) {
                List<Person> persons = SQLs.getAllChildrenPerson(getIntent().getExtras().getString("workGroupId"));
                if (persons != null)
                    sourcePersons.addAll(persons);
            } else if (pickType == Constant.pickType.CONTACT_FOR_WEB && getIntent().getExtras() != null) {
                String personIds = getIntent().getExtras().getString("sourcePersonIds");
                // The comma-separated ids are quoted by quoteIds before being placed in the IN
                // clause, and persons marked deleted are left out.
                List<Person> persons = DBManager.getInstance().findAllByWhere(Person.class, "id in(" + quoteIds(personIds) + ") and deleted<>'1'");
                if (persons != null)
                    sourcePersons.addAll(persons);
            }
            // An existing fragment in the container, such as one restored by the fragment manager,
            // is reused so the fragment is not added twice.
            PickContactFragment fragment = (PickContactFragment) getSupportFragmentManager().findFragmentById(R.id.fl_self_info);
            if (fragment == null) {//没有添加时添加到界面中
                fragment = PickContactFragment.newInstance(pickType);
                ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.fl_self_info, false);
            }
        } else if (pickType == Constant.pickType.CONVERSATION_SHARE_QRCODE || pickType == Constant.pickType.CONVERSATION_SHARE_URL || pickType == Constant.pickType.CONVERSATION_RELAY_MESSAGE || pickType == 108 || pickType == Constant.pickType.CONVERSATION_SHARE_APP || pickType == Constant.pickType.CONVERSATION_SHARE_NETDISK_FILE) {
            // Conversation state is created only in this branch, before the conversation fragment
            // is added.
            selectedConversations = new ArrayList<>();
            selectWorkGroups4PickConversation = new SparseArray<>();
            PickConversationFragment fragment = (PickConversationFragment) getSupportFragmentManager().findFragmentById(R.id.fl_self_info);
            if (fragment == null) {//没有添加时添加到界面中
                fragment = PickConversationFragment.newInstance(pickType);
                ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.fl_self_info, false);
            }
        }
    }

    /**
     * Example: "a, b'c" gives "'a','b''c'" after trimming and doubling the quote; null gives the
     * word null, so the IN clause matches no row.
     */
    private static String quoteIds(String ids) {
        if (ids == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append("'").append(id.trim().replace("'", "''")).append("'");
        }
        return sb.toString();
    }

    /**
     * Rebuilds the given list in place from a LinkedHashSet, so equal elements keep only their
     * first occurrence in order and the same list object is returned; example [A, B, A] becomes
     * [A, B].
     */
    private List removeDuplicate(List list) {
        LinkedHashSet set = new LinkedHashSet<>(list);
        //把List集合所有元素清空
        list.clear();
        //把LinkedHashSet对象添加至List集合
        list.addAll(set);
        return list;
    }

    @Override
    protected void onDestroy() {
        // Fields are nulled after clearing; the null-guarded methods above then do nothing on late
        // calls.
        super.onDestroy();
        if (selectedPersons != null) {
            selectedPersons.clear();
            selectedPersons = null;
        }
        if (selectedWorkGroups4PickContact != null) {
            selectedWorkGroups4PickContact.clear();
            selectedWorkGroups4PickContact = null;
        }
        if (selectWorkGroups4PickConversation != null) {
            selectWorkGroups4PickConversation.clear();
            selectWorkGroups4PickConversation = null;
        }
        if (selectedConversations != null) {
            selectedConversations.clear();
            selectedConversations = null;
        }
        if (sourcePersons != null) {
            sourcePersons.clear();
            sourcePersons = null;
        }
    }
}
