package com.ixrevo.monkeyai;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int page_enter=0x7f010032;

    public static int page_exit=0x7f010033;

    public static int page_pop_enter=0x7f010034;

    public static int page_pop_exit=0x7f010035;

    public static int sheet_enter=0x7f010051;

    public static int sheet_exit=0x7f010052;
  }

  public static final class color {
    private color() {}

    public static int app_background=0x7f06001d;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_splashicon=0x7f080077;

    public static int assets_taskcovers_data=0x7f080078;

    public static int assets_taskcovers_report=0x7f080079;

    public static int assets_taskcovers_travel=0x7f08007a;

    public static int ic_attachment_file=0x7f0800a3;

    public static int ic_attachment_image=0x7f0800a4;

    public static int node_modules_pnpm_reactnavigationelements2945_reactnativemaskedviewmaskedview032_reactnat_860b770a3f4e0d123e3466578ce8ac24_node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0800f4;

    public static int node_modules_pnpm_reactnavigationelements2945_reactnativemaskedviewmaskedview032_reactnat_860b770a3f4e0d123e3466578ce8ac24_node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0800f5;

    public static int node_modules_pnpm_reactnavigationelements2945_reactnativemaskedviewmaskedview032_reactnat_860b770a3f4e0d123e3466578ce8ac24_node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0800f6;

    public static int node_modules_pnpm_reactnavigationelements2945_reactnativemaskedviewmaskedview032_reactnat_860b770a3f4e0d123e3466578ce8ac24_node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0800f7;

    public static int node_modules_pnpm_reactnavigationelements2945_reactnativemaskedviewmaskedview032_reactnat_860b770a3f4e0d123e3466578ce8ac24_node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0800f8;

    public static int rn_edit_text_material=0x7f08010a;

    public static int splash_background=0x7f08010c;

    public static int src_assets_models_baichuan=0x7f08010d;

    public static int src_assets_models_baichuandark=0x7f08010e;

    public static int src_assets_models_claude=0x7f08010f;

    public static int src_assets_models_claudedark=0x7f080110;

    public static int src_assets_models_cohere=0x7f080111;

    public static int src_assets_models_coheredark=0x7f080112;

    public static int src_assets_models_deepseek=0x7f080113;

    public static int src_assets_models_deepseekdark=0x7f080114;

    public static int src_assets_models_doubao=0x7f080115;

    public static int src_assets_models_doubaodark=0x7f080116;

    public static int src_assets_models_gemini=0x7f080117;

    public static int src_assets_models_geminidark=0x7f080118;

    public static int src_assets_models_grok=0x7f080119;

    public static int src_assets_models_grokdark=0x7f08011a;

    public static int src_assets_models_hunyuan=0x7f08011b;

    public static int src_assets_models_hunyuandark=0x7f08011c;

    public static int src_assets_models_internlm=0x7f08011d;

    public static int src_assets_models_internlmdark=0x7f08011e;

    public static int src_assets_models_kimi=0x7f08011f;

    public static int src_assets_models_kimidark=0x7f080120;

    public static int src_assets_models_meta=0x7f080121;

    public static int src_assets_models_metadark=0x7f080122;

    public static int src_assets_models_minimax=0x7f080123;

    public static int src_assets_models_minimaxdark=0x7f080124;

    public static int src_assets_models_mistral=0x7f080125;

    public static int src_assets_models_mistraldark=0x7f080126;

    public static int src_assets_models_openai=0x7f080127;

    public static int src_assets_models_openaidark=0x7f080128;

    public static int src_assets_models_qwen=0x7f080129;

    public static int src_assets_models_qwendark=0x7f08012a;

    public static int src_assets_models_spark=0x7f08012b;

    public static int src_assets_models_sparkdark=0x7f08012c;

    public static int src_assets_models_stepfun=0x7f08012d;

    public static int src_assets_models_stepfundark=0x7f08012e;

    public static int src_assets_models_wenxin=0x7f08012f;

    public static int src_assets_models_wenxindark=0x7f080130;

    public static int src_assets_models_yi=0x7f080131;

    public static int src_assets_models_yidark=0x7f080132;

    public static int src_assets_models_zhipu=0x7f080133;

    public static int src_assets_models_zhipudark=0x7f080134;

    public static int src_assets_scanguide_connect=0x7f080135;

    public static int src_assets_scanguide_installed=0x7f080136;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0a0045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_background=0x7f0e0001;

    public static int ic_launcher_foreground=0x7f0e0002;

    public static int ic_launcher_round=0x7f0e0003;
  }

  public static final class raw {
    private raw() {}

    public static int keep=0x7f100000;

    public static int product_ca=0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001d;

    public static int react_native_dev_server_ip=0x7f1100ee;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f12000d;

    public static int AppThemeBase=0x7f12000e;
  }

  public static final class xml {
    private xml() {}

    public static int app_log_paths=0x7f140000;

    public static int app_update_paths=0x7f140001;

    public static int crash_log_paths=0x7f140002;

    public static int network_security_config=0x7f140004;

    public static int opened_file_paths=0x7f140005;
  }
}
