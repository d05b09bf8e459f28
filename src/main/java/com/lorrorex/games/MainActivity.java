/*
 * Decides at launch between the intro, the login form and the server access check, then hands off
 * to the catalogue, the controls screen or the account menu. onCreate routes to login or
 * initialize, and initialize checks the stored session before calling hostingAccess. hostingAccess
 * asks the server for status on the io pool and, on success, runs usage setup, performance setup
 * and download recovery before home. Every network call and asset read runs on the io pool and
 * posts its result back with runOnUiThread, so views are touched only on the main thread. The root
 * field is replaced each time a screen is rebuilt.
 */
package com.lorrorex.games;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends UsbActivity {
  /**
   * Three worker threads shared by every server call and license read. onDestroy calls
   * shutdownNow, and after that execute throws RejectedExecutionException.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(3);
  /**
   * The no-argument Handler binds to the looper of the creating thread, which is the main thread
   * for an activity. It is used only for the delayed retry in home.
   */
  private final Handler ui = new Handler();
  private LinearLayout root;

  /**
   * Multiplies by the display density and truncates; 24 dp is 48 px at density 2.0 and 36 px at
   * density 1.5.
   */
  private int dp(float v){return (int)(v*getResources().getDisplayMetrics().density);}
  /**
   * CLEAR_TOP with SINGLE_TOP reuses an existing FrontendActivity on the back stack instead of
   * stacking a new one, and finish removes this screen from the stack.
   */
  private void returnToFrontend(){startActivity(new Intent(this,FrontendActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish();}

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // An explicit show_login extra wins over everything else. The intro is shown only on a fresh
    // launch (no saved state) with the MAIN action and only while startup_intro_done is absent or
    // false. A recreated instance (b non-null) goes straight to initialize.
    if(getIntent().getBooleanExtra("show_login",false))login();
    else if(b==null&&Intent.ACTION_MAIN.equals(getIntent().getAction())&&
        !getIntent().getBooleanExtra("startup_intro_done",false))
      {startActivity(new Intent(this,IntroActivity.class).putExtra("open_main",true));finish();}
    else initialize();}

  private void ensurePerformanceThenInitialize(){PerformanceMode.ensure(this,this::initialize);}

  private void initialize() {
    try {
      // An empty token or any non-empty denial message both lead to the login form, which then
      // shows the denial as its status text.
      if (Session.token(this).isEmpty() || !Session.denial(this).isEmpty()) {
        login();
        return;
      }
    } catch (SessionTokenReader.Unavailable e) {
      root=base();root.addView(text(e.getMessage(),18));
      root.addView(button("Tentar novamente",this::initialize));
      root.addView(button("Entrar novamente",this::login));
      return;
    }
    hostingAccess();
  }
  /**
   * Removing all callbacks stops a pending 250 ms home retry. shutdownNow interrupts running
   * requests, but callbacks they already posted with runOnUiThread can still arrive, which is why
   * the login callbacks check isFinishing and isDestroyed.
   */
  @Override public void onDestroy(){ui.removeCallbacksAndMessages(null);io.shutdownNow();super.onDestroy();}

  /**
   * Builds a fresh panel and makes it the whole content view, discarding the previous screen;
   * callers assign the result to root.
   */
  private LinearLayout base(){LinearLayout l=contentPanel();setContentView(l);return l;}
  private LinearLayout contentPanel(){
    LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);
    // Base padding is 24/16/24/12 dp, and the listener adds the system window insets on top. For
    // example, at density 2 with a 48 px top inset, the top padding becomes 32 + 48 = 80 px. The
    // insets are returned unconsumed so children still receive them.
    l.setPadding(dp(24),dp(16),dp(24),dp(12));l.setOnApplyWindowInsetsListener((view,insets)->{
      view.setPadding(dp(24)+insets.getSystemWindowInsetLeft(),
          dp(16)+insets.getSystemWindowInsetTop(),
          dp(24)+insets.getSystemWindowInsetRight(),
          dp(12)+insets.getSystemWindowInsetBottom());
      return insets;});
    l.setBackgroundColor(Color.rgb(11,18,31));return l;}
  private TextView text(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);
    t.setTextColor(0xffe4edf7);t.setPadding(dp(6),dp(4),dp(6),dp(4));return t;}
  /**
   * Each button is focusable and gets its own selector, so D-pad or controller focus is visible.
   * The click runs the given Runnable on the main thread.
   */
  private Button button(String s,Runnable r){
    Button b=new Button(this);
    b.setText(s);b.setTextColor(0xffe4edf7);b.setAllCaps(false);b.setFocusable(true);
    b.setOnClickListener(v->r.run());b.setBackground(background());
    return b;}
  private StateListDrawable background() {
    StateListDrawable selector = new StateListDrawable();
    GradientDrawable focused = new GradientDrawable();
    focused.setColor(0xff23443f);
    focused.setCornerRadius(dp(10));
    focused.setStroke(dp(3), 0xff55e6b0);
    GradientDrawable normal = new GradientDrawable();
    normal.setColor(0xff172338);
    normal.setCornerRadius(dp(10));
    // States are matched in the order added, so focused and pressed must come before the empty
    // state set, which matches any state.
    selector.addState(new int[] {android.R.attr.state_focused}, focused);
    selector.addState(new int[] {android.R.attr.state_pressed}, focused);
    selector.addState(new int[0], normal);
    DialogFocusOutline.preserve(selector);
    return selector;
  }
  /**
   * Can be called from worker threads because it posts the dialog to the main thread. UserErrors
   * turns the exception into the display text.
   */
  private void error(Exception e){runOnUiThread(()->new UsbDialogs.Builder(this).setTitle("LorroRex Games")
      .setMessage(UserErrors.message(e)).setPositiveButton("OK",null).show());}

  /**
   * Uses the stored denial as the initial status, so an empty denial gives an empty status line.
   */
  private void login(){login(Session.denial(this));}

  private void legacyLogin() {
    root=contentPanel();
    root.addView(BrandLogo.view(this),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(130)));
    root.addView(text("Seu catálogo. Seus controles. Jogue na sua box.",18));
    root.addView(text("Conta exclusiva LorroRex. O servidor define a duração e a elegibilidade do teste. Reinstalar não garante um novo teste. Ao continuar, consulte a política de privacidade abaixo.",14));
    EditText u=new EditText(this);u.setSingleLine();u.setHint("Usuário");u.setTextColor(-1);
    u.setHintTextColor(0xff9caec6); u.setContentDescription("Usuário");root.addView(u);
    EditText p=new EditText(this);p.setSingleLine();p.setHint("Senha (mínimo 10 caracteres)");
    p.setTextColor(-1);p.setHintTextColor(0xff9caec6);
    p.setInputType(android.text.InputType.TYPE_CLASS_TEXT|
        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    p.setContentDescription("Senha");root.addView(PasswordVisibility.wrap(p));
    EditText c=new EditText(this);c.setSingleLine();c.setHint("Repita a senha para criar conta");
    c.setTextColor(-1);c.setInputType(android.text.InputType.TYPE_CLASS_TEXT|
        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    root.addView(PasswordVisibility.wrap(c));
    TextView status=text("",14);root.addView(status);
    for(boolean register:new boolean[]{false,true}) root.addView(button(
        register?"Criar conta e iniciar teste":"Entrar",()->{
      status.setText("Conectando…");String username=u.getText().toString(),
          password=p.getText().toString(),confirmation=c.getText().toString();
      if(register&&!password.equals(confirmation)){status.setText("As senhas não conferem.");return;}
      io.execute(() -> {try {
        JSONObject body=new JSONObject().put("username",username).put("password",password)
            .put("device", DeviceIdentity.collect(this));
        if(register)body.put("confirmation",confirmation);
        Session.login(this,Api.call(this,"POST",register?"/v1/auth/register":"/v1/auth/login",body));
        Store.prefs(this).edit().putString("display_username",username.trim()).apply();
        runOnUiThread(()->{p.setText("");getIntent().removeExtra("front_menu");
          hostingAccess();});
      } catch(Exception e){runOnUiThread(()->status.setText(UserErrors.message(e)));}});}));
    root.addView(button("Modo",()->UsageMode.settings(this,this::recreate)));
    root.addView(button("Gerenciar armazenamento",()->
        startActivity(new Intent(this,StorageActivity.class))));
    root.addView(button("Recuperar acesso",this::recover));
    root.addView(button("Privacidade",this::privacy));
    ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.addView(root);
    setContentView(scroll);
    u.requestFocus();
  }

  private void login(String denial) {
    // ADJUST_RESIZE shrinks the window while the keyboard is shown, so the fields and the enter
    // button stay reachable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    LoginScreen screen = new LoginScreen(this);
    setContentView(screen);
    screen.status.setText(denial);
    screen.user.requestFocus();
    // Same credentials reuse the same attempt id until the server rejects them.
    final String[] attempt = {"", ""};
    screen.enter.setOnClickListener(view -> {
      String username = screen.user.getText().toString().trim();
      String password = screen.password.getText().toString();
      // The username is trimmed here but the password is not, so a password made only of spaces
      // passes this check.
      if (username.isEmpty() || password.isEmpty()) {
        screen.status.setText("Informe usuário e senha recebidos do responsável.");
        return;
      }
      // Disabling enter blocks a second submission while the request is in flight. It is
      // re-enabled only on failure, since success moves on to hostingAccess.
      screen.enter.setEnabled(false);
      screen.status.setText("Conectando…");
      io.execute(() -> {
        try {
          // The newline separator keeps pairs like "ab"+"c" and "a"+"bc" apart. Resending the same
          // pair after a timeout yields the same fingerprint and therefore the same login_attempt
          // id, while changing either field generates a new UUID.
          String fingerprint = Store.sha((username + "\n" + password)
              .getBytes(StandardCharsets.UTF_8));
          if (!fingerprint.equals(attempt[0])) {
            attempt[0] = fingerprint;
            attempt[1] = UUID.randomUUID().toString();
          }
          String loginAttempt = attempt[1];
          JSONObject body = new JSONObject().put("username", username).put("password", password)
              .put("device", DeviceIdentity.collect(this));
          body.put("session_protocol", 2).put("login_attempt", loginAttempt);
          Session.login(this, Api.call(this, "POST", "/v1/auth/login", body));
          Store.prefs(this).edit().putString("display_username", username).apply();
          runOnUiThread(() -> {
            // The activity may have closed while the request ran, so view updates and navigation
            // are skipped.
            if (isFinishing() || isDestroyed()) return;
            screen.password.setText("");
            // With front_menu removed, home no longer opens the account menu or controls on that
            // extra alone; the map extras are still honoured.
            getIntent().removeExtra("front_menu");
            hostingAccess();
          });
        } catch (Exception e) {
          runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (e instanceof Api.Failure) {
              Api.Failure failure = (Api.Failure) e;
              // A 429 or any 5xx status keeps the fingerprint, so a retry with the same
              // credentials reuses the attempt id. Other statuses, such as 401, clear it so the
              // next try gets a fresh id. Exceptions that are not Api.Failure, such as network
              // errors, also keep it.
              if (failure.status != 429 && failure.status < 500) attempt[0] = "";
            }
            screen.enter.setEnabled(true);
            screen.status.setText(UserErrors.message(e));
          });
        }
      });
    });
    // The keyboard's Done action goes through the same click path, including the empty-field
    // check. Other actions return false and get the default handling.
    screen.password.setOnEditorActionListener((field, actionId, event) -> {
      if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) return false;
      screen.enter.performClick();
      return true;
    });
  }

  private void homeAfterPerformance(){PerformanceMode.ensure(this,this::home);}

  private void hostingAccess(){
    root=base();root.addView(text("Validando acesso…",22));
    // A locally stored transfer flag skips the status request entirely. This screen stays until
    // the user requests a transfer or signs in again.
    if(Store.prefs(this).getBoolean("hosting_transfer_required",false)){
      root.addView(text("Esta conta está vinculada a outro aparelho. Solicite a transferência ao responsável. A validade será preservada; não há novo teste.",18));
      TextView status=text("",16);root.addView(status);
      root.addView(button("Solicitar transferência",()->io.execute(()->{
        // The request sends an empty JSON body. The reply's status field is shown as is, and
        // optString gives an empty string when it is absent.
        try{JSONObject r=Api.call(this,"POST","/v1/device-transfer",new JSONObject());
          runOnUiThread(()->status.setText("Solicitação: "+r.optString("status")+". Após aprovação, entre novamente."));}
        catch(Exception e){runOnUiThread(()->status.setText(UserErrors.message(e)));}})));
      // Clearing the session first means a later initialize will not find the old token.
      root.addView(button("Entrar novamente",()->{Session.clear(this);login();}));
      return;}
    // If active is false, the blocked flag chooses between the blocked and the expired message. If
    // active is true, the session is refreshed on the worker thread before hostingReady runs on
    // the main thread.
    io.execute(()->{try{JSONObject status=Api.call(this,"GET","/v1/status",null);
      if(!status.optBoolean("active"))runOnUiThread(()->hostingUnavailable(status.optBoolean("blocked")?
          "Conta bloqueada. Consulte o responsável pelo acesso.":
          "Seu plano venceu. Recarregue seu plano com o responsável pelo seu acesso."));
      else{Session.refresh(this);runOnUiThread(this::hostingReady);}}
    catch(Exception e){runOnUiThread(()->{if(Session.remaining(this)>0)hostingReady();
      else hostingUnavailable(UserErrors.message(e));});}});}

  private void hostingUnavailable(String message){
    // Appends the stored device id, or an empty string if none, below the message on the login
    // screen.
    login(message+"\nID LorroRex: "+Store.prefs(this).getString("device",""));}

  /**
   * Each step runs the next as its callback: usage mode, then performance mode, then download
   * recovery, then home.
   */
  private void hostingReady(){UsageMode.ensure(this,()->PerformanceMode.ensure(this,
      ()->{DownloadRuntime.recover(this);home();}));}

  private void home(){
    // While a USB permission request is pending, home re-checks every 250 ms and navigates only
    // once none is pending. A retry is skipped if the activity is closing, and onDestroy removes
    // it.
    if(TwinUsbSession.requestingPermission()||(usbPads!=null&&usbPads.permissionPending())){
      ui.postDelayed(()->{if(!isFinishing()&&!isDestroyed())home();},250);return;
    }
    String frontMenu=getIntent().getStringExtra("front_menu");
    // Controls open for front_menu "controls" or when either map extra is present. Both map extras
    // are forwarded, and a missing one is passed as null.
    if("controls".equals(frontMenu)||getIntent().hasExtra("map_system")||
        getIntent().hasExtra("map_game")) {
      startActivity(new Intent(this,ControlsActivity.class)
          .putExtra("map_system",getIntent().getStringExtra("map_system"))
          .putExtra("map_game",getIntent().getStringExtra("map_game")));
      finish();return;
    }
    // For the account path this activity stays open with two buttons behind the dialog, so
    // dismissing the dialog still leaves a way back to the catalogue.
    if("account".equals(frontMenu)){
      root=base();root.addView(button("Conta e acesso",this::account));
      root.addView(button("Voltar ao catálogo",this::returnToFrontend));
      account();return;
    }
    returnToFrontend();
  }

  private void submitRecovery(EditText u,EditText c,EditText p,DialogInterface d,int i){String username=u.getText().toString(),code=c.getText().toString(),password=p.getText().toString();io.execute(()->{try{Api.call(this,"POST","/v1/auth/recover",new JSONObject().put("username",username).put("code",code).put("password",password));runOnUiThread(()->Toast.makeText(this,"Senha atualizada. Entre novamente.",Toast.LENGTH_LONG).show());}catch(Exception e){error(e);}});}

  /**
   * Only shows a message; it makes no server call.
   */
  private void recover(){UsbDialogs.Builder b=new UsbDialogs.Builder(this);
    b.setMessage("Solicite a redefinição ao responsável pela conta. Não envie sua senha ao suporte.");b.setPositiveButton("OK",null);b.show();}

  private void account(){
    String[] items={"Renovar acesso","Privacidade","Licenças dos motores","Excluir conta",
        "Dispositivos","Sair"};
    // Items are dispatched by index, so the array order must match the branches: 0 renew, 1
    // privacy, 2 licenses, 3 delete, 4 devices, and anything else signs out. Adding an item means
    // changing both.
    new UsbDialogs.Builder(this).setTitle("Conta LorroRex · Direta").setItems(items,(dialog,i)->{
      // Verify access reruns hostingAccess, which rebuilds the screen and queries status again.
      if(i==0)new UsbDialogs.Builder(this).setMessage("Renove com o responsável pela sua conta. "
          +"A homologação não realiza cobranças. Dispositivo: "+
          Store.prefs(this).getString("device","")).setPositiveButton("Verificar acesso",
          (d,w)->hostingAccess()).setNegativeButton("Fechar",null).show();
      else if(i==1)privacy();else if(i==2)licenses();else if(i==3)deleteAccount();
      else if(i==4)devices();
      else{Session.clear(this);login();}}).show();}

  private void startCheckout(){try{org.json.JSONObject r=Api.call(this,"POST","/v1/billing/checkout",new org.json.JSONObject().put("channel","direct"));runOnUiThread(()->new UsbDialogs.Builder(this).setMessage("Checkout somente sandbox:\n"+r.optString("sandbox_url")+"\nNenhuma assinatura recorrente implementada neste piloto.").setPositiveButton("OK",null).show());}catch(Exception e){error(e);}}

  private void devices(){io.execute(()->{try{JSONArray d=Api.call(this,"GET","/v1/devices",null).getJSONArray("devices");String[] labels=new String[d.length()];
    // Each label uses installation, falls back to installation_id, and ends up as an empty string
    // if neither key is present.
    for(int i=0;i<d.length();i++)labels[i]=d.getJSONObject(i).optString("installation",d.getJSONObject(i).optString("installation_id"));
    runOnUiThread(()->new UsbDialogs.Builder(this).setTitle("Dispositivos vinculados").setItems(labels,(dialog,i)->{d.optJSONObject(i).optString("id");new UsbDialogs.Builder(this).setMessage("A troca de aparelho é solicitada ao entrar na nova instalação e aprovada pelo responsável. Acesso offline anterior permanece válido até vencer.").setPositiveButton("OK",null).show();}).show());}catch(Exception e){error(e);}});}

  private void revokeDevice(String id,DialogInterface dialog,int which){io.execute(()->{try{Api.call(this,"DELETE","/v1/devices/"+id,null);runOnUiThread(()->Toast.makeText(this,"Vínculo revogado",Toast.LENGTH_LONG).show());}catch(Exception e){error(e);}});}

  /**
   * The password is sent in the DELETE body. Only on success is the local session cleared and the
   * login form shown; on failure the session is kept and the error dialog appears.
   */
  private void deleteAccount(){EditText p=new EditText(this);p.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);p.setHint("Confirme sua senha");new UsbDialogs.Builder(this).setTitle("Excluir conta").setMessage("Exclui credenciais e ativações no servidor. Identificadores pseudônimos de teste podem permanecer até 90 dias. Saves locais não são apagados automaticamente.").setView(PasswordVisibility.wrap(p)).setPositiveButton("Excluir",(d,w)->{String password=p.getText().toString();io.execute(()->{try{Api.call(this,"DELETE","/v1/account",new JSONObject().put("password",password));Session.clear(this);runOnUiThread(this::login);}catch(Exception e){error(e);}});}).setNegativeButton("Cancelar",null).show();}

  private void privacy(){
    new UsbDialogs.Builder(this).setTitle("Privacidade · homologação").setMessage(
        "Ambiente separado de testes. Usuário e senha trafegam por HTTPS; "+
        "senha armazenada por hash Argon2id ou bcrypt. A instalação usa chave RSA no Android Keystore e "+
        "sinal pseudônimo para elegibilidade do teste. Não coletamos MAC físico. Administradores veem vínculos e validades, "+
        "nunca senhas. Exclusão anonimiza a conta e revoga sessões; histórico contábil e sinal de teste são preservados. "+
        "Prazos de retenção e política pública ainda dependem de definição antes da produção. "+
        "Saves permanecem locais. Acesso offline até 24 horas, limitado pela validade concedida.")
        .setPositiveButton("Entendi",null).show();
  }

  /**
   * Builds one text from fixed asset notices and then from engine notices, all on an io thread,
   * and shows it in a single dialog. Any missing asset or key throws into error, so no partial
   * text is ever shown.
   */
  private void licenses(){io.execute(()->{try{StringBuilder s=new StringBuilder("Peanut-GB + MiniGB APU · MIT\n"
      +"Revisão d0bcca771c83a2638c93a9ae61f3d51f226dc905\n\n");
      for(String n:new String[]{"Peanut-GB.txt","MiniGB-APU.txt",
          "bsnes-mercury-GPLv3.txt","bsnes-mercury-NOTICES.txt","bsnes-mercury-LGPL-2.1.txt"}){
        // Reads the whole asset in 8 KB chunks and decodes it as UTF-8. Try-with-resources closes
        // both streams even when reading fails.
        try(java.io.InputStream in=getAssets().open(n);java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){byte[] x=new byte[8192];int r;while((r=in.read(x))!=-1)out.write(x,0,r);s.append(out.toString("UTF-8")).append("\n");}}
      // Engines whose abis object is empty are skipped, so only engines with at least one ABI get
      // an entry. getJSONObject and getString throw on missing keys, which aborts the whole
      // dialog.
      JSONArray ids=EngineRegistry.entries(this);for(int i=0;i<ids.length();i++){JSONObject e=ids.getJSONObject(i);if(e.getJSONObject("abis").length()==0)continue;
      s.append("\n\n").append(e.getString("id")).append("\n").append(e.getString("origin"))
          .append("\nRevisão ").append(e.getString("revision")).append("\nRevisão comercial e obrigações de distribuição pendentes.\n");
      // The engine's notice files are appended back to back with no separator between them.
      JSONArray files=e.getJSONArray("notices");for(int j=0;j<files.length();j++)try(java.io.InputStream in=getAssets().open(files.getString(j));java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){byte[] x=new byte[8192];int r;while((r=in.read(x))!=-1)out.write(x,0,r);s.append(out.toString("UTF-8"));}}
      runOnUiThread(()->new UsbDialogs.Builder(this).setMessage(s.toString()).setPositiveButton("OK",null).show());}catch(Exception e){error(e);}});}
}
