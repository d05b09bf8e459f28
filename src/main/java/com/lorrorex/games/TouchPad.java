/*
 * Draws and drives a multitouch on-screen gamepad whose button, d-pad and stick zones are stored
 * as fractions of the view size, with layout, size, opacity and stick mode kept per system and per
 * orientation. Each touch event rebuilds the whole input state from the zones that pointers
 * captured at touch-down. It combines per-pointer bits through TouchContacts and pushes the mask
 * and a copy of the axes to the Sink. Zones are rebuilt when the system, size or configuration
 * changes, and editing mode reuses the touch path to drag zones and persist them.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public final class TouchPad extends View {
    /**
     * input is called on every touch event and on every release; analogMode and editing report
     * mode switches.
     */
    public interface Sink {
        void input(int mask, short[] analog); void menu(); default void analogMode(boolean on) {} default void editing(boolean on) {}
    }
    private static final class Zone {
        /**
         * x and y are fractions of the view size. id keeps the creation label as the preference
         * key while label may be renamed for display. pressed eases between 0 and 1, and
         * drawX/drawY ease toward the live stickX/stickY.
         */
        String id;String label;int action; float x,y,pressed; boolean down; float stickX,stickY,drawX,drawY;
        Zone(String l,int a,float px,float py){label=l;id=l;action=a;x=px;y=py;}
    }
    /**
     * A pointer keeps the zone it captured at touch-down until it lifts or release clears the map.
     */
    private final Sink sink; private final ArrayList<Zone> zones=new ArrayList<>(); private final HashMap<Integer,Zone> pointers=new HashMap<>();
    /**
     * done is set while drawing in editing mode and reused by onTouchEvent for hit testing.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final TouchContacts contacts=new TouchContacts(); private final Path arrow=new Path(); private final RectF done=new RectF();
    private final RectF buttonBounds=new RectF();
    /**
     * layout is the preference key prefix; it stays empty until a build with a non-zero size, and
     * savePositions does nothing while it is empty. extra enables the second stick and
     * L2/R2/L3/R3.
     */
    private String system="gb"; private boolean editing,digitalStick,extra; private String layout="";
    /**
     * Touch input writes only slots 0-1 (left stick) and 2-3 (right stick).
     */
    private float scale=1f,opacity=.6f; private int mask;private long lastDraw; private final short[] analog=new short[6];

    public TouchPad(Context context, Sink sink) { super(context); this.sink=sink; setContentDescription("Controles virtuais multitoque"); setFocusable(false); }
    /**
     * The colon after the system keeps prefixes distinct: gb in landscape gives
     * touch-ps:gb:landscape:, which never prefixes a gbc key, so the reset in settings removes
     * only its own entries.
     */
    private String prefix(){return "touch-ps:"+system+":"+(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?"landscape":"portrait")+":";}
    /**
     * If the view still has zero size, build returns early with layout empty, so nothing is saved
     * under the old prefix until onSizeChanged rebuilds. PSP matches the extra pattern through ps,
     * then build removes its second stick and L2/R2/L3/R3 again.
     */
    public void system(String s){system=s;layout="";build();}
    // Action codes: 0 A, 1 B, 2 Select, 3 Start, 4-7 Right/Left/Up/Down, 8 Menu, 9 X, 10 Y, 11 L, 12 R, 13 L2, 14 R2, 18 L3, 19 R3, -2/-3 sticks.
    private void build(){ if(getWidth()==0||getHeight()==0)return; release(); layout=prefix(); scale=Math.max(.6f,Math.min(1.6f,Store.prefs(getContext()).getFloat(layout+"scale",1f))); opacity=Math.max(.2f,Math.min(1f,Store.prefs(getContext()).getFloat(layout+"opacity",.6f))); digitalStick=Store.prefs(getContext()).getBoolean(layout+"digital-stick",TouchStick.defaultDigital(system)); zones.clear(); extra=system.matches("(?i).*(ps|n64|dream|saturn|dc).*"); add("Right",4,0,0); add("Left",5,0,0); add("Up",6,0,0); add("Down",7,0,0); add("A",0,.89f,.65f); add("B",1,.77f,.80f); add("Select",2,.43f,.87f); add("Start",3,.57f,.87f); add("Menu",8,.5f,.13f); String s=system.toLowerCase(Locale.ROOT); add("X",9,0,0); add("Y",10,0,0); add("L",11,0,0); add("R",12,0,0); add("Analógico E",-2,0,0); if(extra){ add("L2",13,0,0); add("R2",14,0,0); add("L3",18,0,0); add("R3",19,0,0); add("Analógico D",-3,0,0);} if(s.equals("psp"))zones.removeIf(z->z.action==13||z.action==14||z.action==18||z.action==19||z.action==-3); rename(0,"○"); rename(1,"×"); rename(9,"△"); rename(10,"□"); rename(11,"L1"); rename(12,"R1"); for(Zone z:zones)constrain(z); sink.analogMode(!digitalStick); invalidate(); }
    /**
     * Only the drawn label changes; id keeps the name from add, so saved positions stay keyed as
     * A, B, X, Y, L and R.
     */
    private void rename(int action,String l){for(Zone z:zones)if(z.action==action)z.label=l;}
    /**
     * The default position comes from TouchLayout in pixels and is stored as a fraction; a saved
     * fraction under layout+id+x/y overrides it. baseRadius depends on extra and scale, so those
     * must be set before zones are added.
     */
    private void add(String l,int a,float dx,float dy){float[] p=TouchLayout.position(a,getWidth(),getHeight(),getResources().getDisplayMetrics().density,baseRadius()); float x=p[0]/getWidth(),y=p[1]/getHeight(); zones.add(new Zone(l,a,Store.prefs(getContext()).getFloat(layout+l+"x",x),Store.prefs(getContext()).getFloat(layout+l+"y",y)));}
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){build();}
    private float dp(float v){return v*getResources().getDisplayMetrics().density;}
    private float baseRadius(){ return TouchLayout.radius(getWidth(),getHeight(),getResources().getDisplayMetrics().density,extra,scale);}
    /**
     * Sticks are 15% larger, Select/Start/Menu 70% and L2/R2/L3/R3 65%; with a 40 px base a stick
     * gets 46 px and Start 28 px.
     */
    private float radius(Zone z){return baseRadius()*(z.action<0?1.15f:z.action==2||z.action==3||z.action==8?.70f:z.action==13||z.action==14||z.action==18||z.action==19?.65f:1f);}
    /**
     * L and R are drawn and hit-tested as a rounded bar reaching 1.65 r sideways and 0.65 r up and
     * down from the centre.
     */
    private boolean trigger(Zone z){return z.action==11||z.action==12;}
    /**
     * The margin passed to TouchLayout.clamp is the shape's half-extent plus 2 dp on each axis,
     * 1.65 r by 0.65 r for a bar; the pixel result is turned back into a fraction.
     */
    private void constrain(Zone z){float r=radius(z);z.x=TouchLayout.clamp(z.x*getWidth(),r*(trigger(z)?1.65f:1)+dp(2),getWidth())/getWidth();z.y=TouchLayout.clamp(z.y*getHeight(),r*(trigger(z)?.65f:1)+dp(2),getHeight())/getHeight();}
    @Override protected void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);build();}
    /**
     * Releasing here sends a zero mask, so no button stays held after the view leaves the window.
     */
    @Override protected void onDetachedFromWindow(){release();super.onDetachedFromWindow();}
    @Override protected void onDraw(Canvas c){
        // dt is 16 ms on the first frame and capped at 32 ms, so a long pause cannot jump the
        // animations.
        long now=SystemClock.uptimeMillis(); float dt=lastDraw==0?16:Math.min(32,now-lastDraw); lastDraw=now; boolean animating=false;
        // The face shrinks by up to 7% while pressed. At opacity 0.6 the fill alpha goes from 114
        // unpressed to 145 fully pressed. animating stays true until pressed reaches exactly 0 or
        // 1.
        for(Zone z:zones){z.pressed=TouchLayout.animate(z.pressed,z.down,dt);animating|=z.pressed!=(z.down?1:0);float x=z.x*getWidth(),y=z.y*getHeight(),r=radius(z),visual=r*(1f-z.pressed*.07f);paint.setColor(z.down?0xff35576b:0xff080e18);paint.setAlpha((int)(255*opacity*(.75f+z.pressed*.20f)));paint.setStyle(Paint.Style.FILL);shape(c,z,x,y,visual);paint.setColor(editing?0xffffbc69:z.down?0xff83d9ff:0xffe0edfa);paint.setAlpha((int)(255*Math.min(1f,opacity+z.pressed*.3f)));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1.1f));shape(c,z,x,y,visual);paint.setStyle(Paint.Style.FILL);
            // The arrow triangle points up and is rotated 90° for Right, 180° for Down and 270°
            // for Left. The knob is offset by 52% of the face radius and has a radius of 42%, so
            // it stays inside the face. Labels of up to two characters use 72% of the radius and
            // longer ones 48%, capped at 18 dp.
            if(TouchLayout.direction(z.action)){paint.setColor(0xffffffff);paint.setAlpha((int)(255*Math.min(1,opacity+.25f)));int n=c.save();c.translate(x,y);c.rotate(z.action==6?0:z.action==4?90:z.action==7?180:270);arrow.rewind();arrow.moveTo(0,-visual*.48f);arrow.lineTo(visual*.48f,visual*.32f);arrow.lineTo(-visual*.48f,visual*.32f);arrow.close();c.drawPath(arrow,paint);c.restoreToCount(n);}else if(z.action<0){z.drawX=TouchStick.settle(z.drawX,z.stickX,dt);z.drawY=TouchStick.settle(z.drawY,z.stickY,dt);animating|=z.drawX!=z.stickX||z.drawY!=z.stickY;paint.setColor(z.down?0xffa7def5:0xff93a8ba);paint.setAlpha((int)(255*opacity));paint.setStyle(Paint.Style.FILL);c.drawCircle(x+z.drawX*visual*.52f,y+z.drawY*visual*.52f,visual*.42f,paint);paint.setColor(0xffdcecff);paint.setStyle(Paint.Style.STROKE);c.drawCircle(x+z.drawX*visual*.52f,y+z.drawY*visual*.52f,visual*.42f,paint);paint.setStyle(Paint.Style.FILL);}else{paint.setColor(z.action==9?0xff57e6bc:z.action==10?0xffed8acb:z.action==0?0xffff7d87:z.action==1?0xff86b8ff:0xffe0edfa);paint.setAlpha((int)(255*Math.min(1,opacity+.2f)));String value=z.action==8?"≡":z.label;paint.setTextSize(Math.min(visual*(value.length()>2?.48f:.72f),dp(18)));paint.setTextAlign(Paint.Align.CENTER);c.drawText(value,x,y-(paint.ascent()+paint.descent())/2,paint);} }
        // The button is 152 dp wide and spans 2-40 dp from the top; touches are tested against
        // these bounds, so it responds only after it has been drawn.
        if(editing){done.set(getWidth()/2f-dp(76),dp(2),getWidth()/2f+dp(76),dp(40));paint.setColor(0xee182536);paint.setAlpha(255);c.drawRoundRect(done,dp(12),dp(12),paint);paint.setColor(0xffffffff);paint.setTextSize(dp(14));paint.setTextAlign(Paint.Align.CENTER);c.drawText("Concluir posição",done.centerX(),done.centerY()-(paint.ascent()+paint.descent())/2,paint);}
        // Redraws continue only while a press fade or knob settle is still moving.
        if(animating)postInvalidateOnAnimation();
    }
    private void shape(Canvas c,Zone z,float x,float y,float r){if(trigger(z)){buttonBounds.set(x-r*1.65f,y-r*.65f,x+r*1.65f,y+r*.65f);c.drawRoundRect(buttonBounds,r*.65f,r*.65f,paint);}else c.drawCircle(x,y,r,paint);}
    /**
     * Among the zones that contain the point, returns the one with the nearest centre by squared
     * distance; bars test their rectangle but still rank by centre distance. With directions true,
     * d-pad zones grow by 22% so a thumb between arrows still lands on one.
     */
    private Zone hit(float x,float y,boolean directions){Zone best=null;float bd=Float.MAX_VALUE;for(Zone z:zones){float r=radius(z)*(directions&&TouchLayout.direction(z.action)?1.22f:1),dx=x-z.x*getWidth(),dy=y-z.y*getHeight(),d=dx*dx+dy*dy;boolean ok=trigger(z)?(Math.abs(dx)<=r*1.65f&&Math.abs(dy)<=r*.65f):d<=r*r;if(ok&&d<bd){bd=d;best=z;}}return best;}
    /**
     * Disallowing intercept keeps a scrolling parent from taking the gesture mid-press; cancel
     * saves any edit in progress and then releases everything.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ int action=e.getActionMasked(),index=e.getActionIndex(),id=e.getPointerId(index); if(action==MotionEvent.ACTION_CANCEL){if(editing)savePositions();release();return true;} if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){ if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);
            if(editing&&done.contains(e.getX(index),e.getY(index))){savePositions();editing=false;release();sink.editing(false);invalidate();return true;}
            // Direction enlargement is off while editing, so dragging picks the exact zone. Menu
            // is never captured: it releases all input and opens the menu. A second pointer on a
            // stick that is already held is not mapped and is ignored.
            Zone z=hit(e.getX(index),e.getY(index),!editing); if(z!=null){if(z.action==8&&!editing){release();sink.menu();return true;} if(z.action<0&&pointers.containsValue(z)){} else pointers.put(id,z);} }
        // The lifting pointer is unmapped before the loop, so its buttons drop in this same event
        // even though getPointerCount still includes it. While editing, every lift persists the
        // positions.
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){ if(editing)savePositions(); pointers.remove(id); contacts.remove(id); }
        // State is rebuilt from scratch on each event, so nothing carries over from the previous
        // mask.
        mask=0; Arrays.fill(analog,(short)0); for(Zone z:zones){z.down=false;z.stickX=0;z.stickY=0;}
        // Every direction zone within 1.22 r of a d-pad finger sets its bit, so between Up and
        // Right both bits set for a diagonal. A stick's deflection is offset over radius; 0.5 r
        // right gives jx 0.5 and an axis sample of about 13492. A button pointer keeps its zone
        // within 1.35 r (a bar within 1.8 r by 0.85 r). Beyond that it slides to whatever plain
        // button lies under it, never Menu, a stick or a direction. Bits are 1<<action.
        for(int p=0;p<e.getPointerCount();p++){Zone z=pointers.get(e.getPointerId(p));if(z==null)continue;float x=e.getX(p),y=e.getY(p); if(editing){z.x=x/getWidth();z.y=y/getHeight();constrain(z);continue;} int bits=0; if(TouchLayout.direction(z.action)){for(Zone d:zones)if(TouchLayout.direction(d.action)&&TouchLayout.inside(x,y,d.x*getWidth(),d.y*getHeight(),radius(d)*1.22f)){bits|=1<<d.action;d.down=true;}} else if(z.action<0){float jx=(x-z.x*getWidth())/radius(z),jy=(y-z.y*getHeight())/radius(z),sx=TouchStick.axis(jx,jy,true),sy=TouchStick.axis(jx,jy,false);z.stickX=sx;z.stickY=sy;z.down=true; if(digitalStick)bits|=TouchStick.digital(sx,sy); else{int at=z.action==-2?0:2;analog[at]=TouchStick.sample(jx,jy,true);analog[at+1]=TouchStick.sample(jx,jy,false);}} else { float r=radius(z); boolean positioned = trigger(z)?(Math.abs(x-z.x*getWidth())<=r*1.8f&&Math.abs(y-z.y*getHeight())<=r*.85f):TouchLayout.inside(x,y,z.x*getWidth(),z.y*getHeight(),r*1.35f); Zone target=positioned?z:hit(x,y,false); if(target!=null&&target.action>=0&&target.action!=8&&!TouchLayout.direction(target.action)){bits|=1<<target.action;target.down=true;}} contacts.set(e.getPointerId(p),bits);} mask=contacts.mask(); sink.input(mask,analog.clone()); invalidate(); return true;}
    /**
     * Keys use id, not label, matching the lookup in add.
     */
    private void savePositions(){if(layout.isEmpty())return;SharedPreferences.Editor ed=Store.prefs(getContext()).edit();for(Zone z:zones)ed.putFloat(layout+z.id+"x",z.x).putFloat(layout+z.id+"y",z.y);ed.apply();}
    /**
     * Zero mask and axes go out immediately, so the receiver never keeps stale held input.
     */
    public void release(){pointers.clear();contacts.clear();mask=0;Arrays.fill(analog,(short)0);for(Zone z:zones){z.down=false;z.stickX=0;z.stickY=0;}sink.input(0,analog.clone());invalidate();}
    public boolean analogEnabled(){return !digitalStick;}
    /**
     * The size bar runs 0-100 for scale 0.6-1.6 and the opacity bar 0-80 for 0.2-1.0, so opacity
     * 0.6 shows as 40. Save writes the values and build reapplies them. Restore deletes only keys
     * under this system-and-orientation prefix, rebuilds and closes the dialog.
     */
    public void settings(Activity a){release();LinearLayout root=new LinearLayout(a);root.setOrientation(LinearLayout.VERTICAL);int pad=(int)dp(16);root.setPadding(pad,pad,pad,pad);TextView hint=new TextView(a);hint.setText("Layout por console e orientação. Arraste os botões em Mover e toque Concluir posição.");root.addView(hint);TextView size=new TextView(a);size.setText("Tamanho dos controles");root.addView(size);SeekBar sb=new SeekBar(a);sb.setMax(100);sb.setProgress(Math.round((scale-.6f)*100));root.addView(sb);TextView op=new TextView(a);op.setText("Opacidade");root.addView(op);SeekBar osb=new SeekBar(a);osb.setMax(80);osb.setProgress(Math.round(opacity*100)-20);root.addView(osb);CheckBox dig=new CheckBox(a);dig.setText("Converter analógico em direcional digital");dig.setChecked(digitalStick);root.addView(dig);TextView legend=new TextView(a);legend.setText("○ = A · × = B · △ = X · □ = Y\nAnalógico real depende do suporte do jogo e do motor.");root.addView(legend);Button reset=new Button(a);reset.setText("Restaurar layout padrão");root.addView(reset);final AlertDialog d=new UsbDialogs.Builder(a).setTitle("Controles · "+system).setView(root).setPositiveButton("Salvar",(x,y)->{Store.prefs(a).edit().putFloat(layout+"scale",sb.getProgress()/100f+.6f).putFloat(layout+"opacity",osb.getProgress()/100f+.2f).putBoolean(layout+"digital-stick",dig.isChecked()).apply();build();}).setNeutralButton("Mover controles",(x,y)->{editing=true;release();sink.editing(true);invalidate();}).setNegativeButton("Cancelar",null).create();reset.setOnClickListener(v->new UsbDialogs.Builder(a).setMessage("Restaurar somente este console nesta orientação?").setPositiveButton("Restaurar",(x,y)->{SharedPreferences.Editor ed=Store.prefs(a).edit();for(String k:Store.prefs(a).getAll().keySet())if(k.startsWith(layout))ed.remove(k);ed.apply();build();d.dismiss();}).setNegativeButton("Cancelar",null).show());d.show();}
}
