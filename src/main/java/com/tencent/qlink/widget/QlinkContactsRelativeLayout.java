/*
 * Lays out up to four contacts in five fixed QlinkContactView slots and shows one of two "more"
 * tip labels. addContact picks the slot from how many contacts are already shown: one contact sits
 * alone in slot 0, and more fill slots 1 to 4. removeContact hides a match, and refreshSlots packs
 * the rest back into that pattern. Each slot's view carries its ContactData as its tag, which
 * moveContact, refreshAll and click listeners read back. The first window focus change sets the
 * margins of contacts 2 and 3, once real sizes exist.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.R;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.List;

public class QlinkContactsRelativeLayout extends RelativeLayout {

    private RelativeLayout contactLayout;
    private QlinkContactView contactView1;
    private QlinkContactView contactView2;
    private QlinkContactView contactView3;
    private QlinkContactView contactView4;
    private QlinkContactView contactView5;
    /**
     * uin is 0 and occupied is false until showContact fills the slot. hideSlot clears only
     * occupied, so uin and the view tag keep the last contact's values.
     */
    class ContactSlot {
        boolean occupied;
        long uin;
        QlinkContactView view;
        
        ContactSlot(boolean occupied, long uin, QlinkContactView view) {
            this.occupied = occupied;
            this.uin = uin;
            this.view = view;
        }
    }
    
    private TextView moreTipsTop;
    private TextView moreTipsBottom;
    private List<ContactSlot> slots = new ArrayList<ContactSlot>();
    private Context context;
    
    public QlinkContactsRelativeLayout(Context context) {
        this(context, null);
    }
    
    public QlinkContactsRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QlinkContactsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        inflater.inflate(R.layout.contacts_relativelayout, this);
        
        this.context = context;
        
        contactLayout = (RelativeLayout) findViewById(R.id.layout_contact);
        contactView1 = (QlinkContactView) findViewById(R.id.contact1);
        contactView2 = (QlinkContactView) findViewById(R.id.contact2);
        contactView3 = (QlinkContactView) findViewById(R.id.contact3);
        contactView4 = (QlinkContactView) findViewById(R.id.contact4);
        contactView5 = (QlinkContactView) findViewById(R.id.contact5);
        moreTipsTop = (TextView) findViewById(R.id.state_more_top);
        moreTipsBottom = (TextView) findViewById(R.id.state_more_bottom);
        
        // before any operation
        contactView1.setVisibility(View.INVISIBLE);
        contactView2.setVisibility(View.INVISIBLE);
        contactView3.setVisibility(View.INVISIBLE);
        contactView4.setVisibility(View.INVISIBLE);
        contactView5.setVisibility(View.INVISIBLE);
        moreTipsBottom.setVisibility(View.INVISIBLE);
        moreTipsTop.setVisibility(View.INVISIBLE);
        
        // Slot indices 0 to 4 follow contact1 to contact5; addContact and refreshSlots address
        // slots by these indices.
        slots.add(new ContactSlot(false, 0, contactView1));
        slots.add(new ContactSlot(false, 0, contactView2));
        slots.add(new ContactSlot(false, 0, contactView3));
        slots.add(new ContactSlot(false, 0, contactView4));
        slots.add(new ContactSlot(false, 0, contactView5));
        
    }
    
    /**
     * A uin of 0 is treated by addContact as no contact.
     */
    public static class ContactData {
        
        private long uin;
        private String nick;
        private String headPath;
        
        public String getHeadPath() {
            return headPath;
        }
        
        public String getNick() {
            return nick;
        }
        
        public long getUin() {
            return uin;
        }
        
        public void setHeadPath(String path) {
            headPath = path;
        }
        
        public void setNick(String nick) {
            this.nick = nick;
        }
        
        public void setUin(long uin) {
            this.uin = uin;
        }
        
        @Override
        public String toString() {
            return "uin:" + QlinkAppUtil.formatLong(uin) + " nick:" + nick + " headPath:" + headPath;
        }
    }
    
    /**
     * Placement depends on how many contacts are shown. With 0, the new one goes to slot 0. With
     * 1, the existing contact moves from slot 0 to slot 1 and the new one goes to slot 2. With 2
     * or 3, slots 3 and 4 are used. With four already shown no case matches, so the contact is not
     * placed, though the tip labels are still updated.
     */
    public void addContact(ContactData contact) {

        long uin = Long.valueOf(contact.getUin());
        if (0 == uin) {
            return;
        }
        
        // A uin that is already shown leaves everything unchanged.
        boolean alreadyShown = false;
        int count = 0;
        
        // The scan stops at a match, but a match returns at once. Whenever placement runs, count
        // therefore holds the full number of occupied slots.
        for(ContactSlot slot : slots) {
            if (slot.occupied) {
                ++count;
                if (uin == slot.uin) {
                    alreadyShown = true;
                    break;
                }
            }
        }
        
        if (alreadyShown) {
            
            return;
        }
        
        // switch中每一个分支的流程
        // 评估 移动 控制手动提示
        switch (count) {
            case 0:
            {
                showContact(slots.get(0), contact);
                break;
            }
            case 1:
            {
                // 先把slot0移到slot1并隐藏slot0，新联系人放到slot2
                ContactSlot slot0 = slots.get(0);
                ContactSlot slot1 = slots.get(1);
                ContactSlot slot2 = slots.get(2);
                
                moveContact(slot0, slot1);
                showContact(slot2, contact);
                break;
            }
            case 2:
            {
                showContact(slots.get(3), contact);
                break;
            }
            case 3:
            {
                showContact(slots.get(4), contact);
                break;
            }
        }
        
        // 手动提示
        if ((count + 1) > 3) {
            // count + 1 is the number shown after this add. With 3 shown before, it gives 4 and
            // the top label is used; with 0 to 2 before, the bottom label is used.
            moreTipsTop.setVisibility(View.VISIBLE);
            moreTipsBottom.setVisibility(View.INVISIBLE);
        } else {
            moreTipsBottom.setVisibility(View.VISIBLE);
            moreTipsTop.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Pairs an occupied slot with its index in slots; the index stays -1 only until it is
     * assigned.
     */
    class SlotRef {
        int index = -1;
        ContactSlot slot;
    }
    
    /**
     * Works from a snapshot of the occupied slots taken before any move. A single survivor goes to
     * slot 0. Otherwise each empty slot in 1..N, where N is the number of survivors, is filled
     * from the first survivor outside that range. Example: removing slot 2 from slots 1 to 4
     * leaves 1, 3 and 4, with N = 3. Slot 2 is empty and slot 4 lies outside 1..3, so its contact
     * moves to slot 2. With no survivors the loop does not run.
     */
    private void refreshSlots() {
        List<SlotRef> occupiedSlots = new ArrayList<SlotRef>();
        for (int i=0; i<slots.size(); ++i) {
            ContactSlot slot = slots.get(i);
            if (slot.occupied) {
                SlotRef ref = new SlotRef();
                ref.index = i;
                ref.slot = slot;
                occupiedSlots.add(ref);
            }
        }
        
        final int compactSize = occupiedSlots.size();
        
        if (1 == compactSize) {
            if (false == slots.get(0).occupied) {
                moveContact(occupiedSlots.get(0).slot, slots.get(0));
            }
        } else {
            for (int j=1; j<=compactSize; ++j) {
                
                ContactSlot want = slots.get(j);
                if (true == want.occupied) {
                    continue;
                }
                
                ContactSlot replacerSlot = findSlotOutside(occupiedSlots, 1, compactSize);
                if (null != replacerSlot) {
                    moveContact(replacerSlot, want);
                }
            }
        }
    }
    
    /**
     * Keeps the view tag, which moveContact reads right after hiding the source.
     */
    private void hideSlot(ContactSlot slot) {
        if (null == slot) {
            return;
        }
        
        slot.occupied = false;
        slot.view.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Hides before showing. If the source view has no ContactData tag, showContact returns early
     * and the source just ends up hidden.
     */
    private void moveContact(ContactSlot from, ContactSlot to) {
        hideSlot(from);
        ContactData data = (ContactData) from.view.getTag();
        showContact(to, data);
    }
    
    /**
     * 找第一个位置在start~end之外的slot
     */
    private ContactSlot findSlotOutside(List<SlotRef> slots, int start, int end) {
        // Searches the list passed in, in its index order, not the field of the same name.
        for (SlotRef slotRef : slots) {
            if (slotRef.index < start || slotRef.index > end) {
                return slotRef.slot;
            }
        }
        
        return null;
    }
    
    /**
     * Stores the contact as the view's tag so later moves and refreshAll can rebuild the view. The
     * contact_show_view animation replays on every call, moves included.
     */
    private void showContact(ContactSlot slot, ContactData contact) {
        if (null == slot || null == contact) {
            return;
        }
        
        slot.occupied = true;
        slot.uin = contact.getUin();
        
        QlinkContactView view = slot.view;
        view.setPortrait(contact.getHeadPath());
        view.setNick(contact.getNick());
        view.setTag(contact);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.contact_show_view));
        view.setVisibility(View.VISIBLE);
    }
    
    /**
     * Every occupied slot with this uin is hidden, because the loop does not stop at a match, and
     * count ends as the number still shown. Example: removing one of four leaves 3, so the bottom
     * label shows; removing the last leaves 0, and both labels hide.
     */
    public void removeContact(long uin) {
        
        boolean notFound = true;
        int count = 0;
        for (ContactSlot slot : slots) {
            if (slot.occupied) {
                ++ count;
                if (slot.uin == uin) {
                    notFound = false;
                    -- count;
                    hideSlot(slot);
                }
            }
        }
        
        if (notFound) {
            return;
        }
        
        // 然后整理
        refreshSlots();

        // 隐藏/显示＋Adjust Text
        if (count > 3) {
            moreTipsTop.setVisibility(View.VISIBLE);
            moreTipsBottom.setVisibility(View.INVISIBLE);
        } else {
            if (count > 0) {
                moreTipsBottom.setVisibility(View.VISIBLE);
                moreTipsTop.setVisibility(View.INVISIBLE);
            } else {
                moreTipsBottom.setVisibility(View.INVISIBLE);
                moreTipsTop.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Set before the sizes are read, so only the first focus change sets the margins.
     */
    boolean initialized = false;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (initialized) {
            return;
        }
        
        // 如果在布局前就调用，实际上尺寸是0。无法用来计算！
        initialized = true;
        int width = getWidth();
        
        int itemWidth = contactView1.getWidth();
        
        // Example: width 720 and item width 200 give 180 - 100 = 80 px, used as contactView2's
        // left margin and contactView3's right margin. If both formulas give zero or less, 30 px
        // is used.
        int margin = (width / 4) - (itemWidth / 2);
        if (margin <= 0) {
            margin = (width - itemWidth * 2) / 4;
        }
        
        if (margin <= 0) {
            margin = 30;
        }
        
        // setLayoutParams is called so the changed margin takes effect in a new layout pass.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contactView2.getLayoutParams();
        params.leftMargin = margin;
        contactView2.setLayoutParams(params);
        contactView2.invalidate();
        
        params = (RelativeLayout.LayoutParams) contactView3.getLayoutParams();
        params.rightMargin = margin;
        contactView3.setLayoutParams(params);
        contactView3.invalidate();
    }
    
    /**
     * Reapplies the portrait and nick from each view's tag. Hidden slots are included, because
     * hiding leaves the tag in place.
     */
    public void refreshAll() {
        for (ContactSlot slot : slots) {
            QlinkContactView view = slot.view;
            ContactData contact = (ContactData) view.getTag();
            if (null != contact) {
                view.setPortrait(contact.getHeadPath());
                view.setNick(contact.getNick());
            }
        }
    }
    
    /**
     * The listener receives the clicked QlinkContactView. Its tag holds the ContactData set by
     * showContact, or null if the slot was never filled.
     */
    public void setContactViewClickListener(OnClickListener listener) {
        
        for (ContactSlot slot : slots) {
            if (slot != null && slot.view != null) {
                slot.view.setOnClickListener(listener);
            }
        }
    }
    
    /**
     * Both labels get the same text, so whichever one addContact or removeContact made visible
     * shows it.
     */
    public void setTips(String tips) {
        moreTipsTop.setText(tips);
        moreTipsBottom.setText(tips);
    }
}
