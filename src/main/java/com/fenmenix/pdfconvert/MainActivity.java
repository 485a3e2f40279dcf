package com.fenmenix.pdfconvert;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnImage2PDF).setOnClickListener(v -> Image2PDFActivity.startThisActivity(this));
        findViewById(R.id.btnPDF2Image).setOnClickListener(v -> PDF2ImageActivity.startThisActivity(this));
        findViewById(R.id.btnConverter).setOnClickListener(v -> ConverterActivity.startThisActivity(this));
        findViewById(R.id.btnOCR).setOnClickListener(v -> OCRActivity.startThisActivity(this));
        findViewById(R.id.btnOutputFiles).setOnClickListener(v -> startActivity(new Intent(this, OutputFileActivity.class)));
    }
}
